// Stands in for Realm's io.realm.OrderedRealmCollectionChangeListener: told about a changed result with its change set.
package io.realm;

public interface OrderedRealmCollectionChangeListener<T> {

    void onChange(T t, OrderedCollectionChangeSet changeSet);
}
