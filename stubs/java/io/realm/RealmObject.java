// Stands in for Realm's io.realm.RealmObject: base class of the app's models.
package io.realm;

/**
 * Has no state of its own, so subclasses that implement Serializable serialize just their fields
 * (this no-argument constructor is what deserialization calls for this non-serializable base).
 */
public abstract class RealmObject implements RealmModel {

    protected RealmObject() {
    }
}
