// Stands in for Realm's io.realm.RealmChangeListener: told about a changed result.
package io.realm;

public interface RealmChangeListener<T> {

    void onChange(T t);
}
