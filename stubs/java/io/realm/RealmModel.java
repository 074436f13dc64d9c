// Stands in for Realm's io.realm.RealmModel: marker for classes the store can hold.
package io.realm;

public interface RealmModel {
}
