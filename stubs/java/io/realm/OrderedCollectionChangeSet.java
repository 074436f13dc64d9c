// Stands in for Realm's io.realm.OrderedCollectionChangeSet: handed to listeners, which do not look into it.
package io.realm;

public interface OrderedCollectionChangeSet {
}
