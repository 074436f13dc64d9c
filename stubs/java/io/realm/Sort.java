// Stands in for Realm's io.realm.Sort: the order for RealmResults.sort.
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
