// Stands in for Realm's io.realm.RealmQuery: equality conditions over one table of the in-memory store.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class RealmQuery<E extends RealmModel> {

    private final Realm realm;
    final Class<E> clazz;
    private final List<Field> fields = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return addCondition(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return addCondition(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return addCondition(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return addCondition(fieldName, value);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(realm, this, null, null, false);
    }

    /** Evaluated at once as well; the difference is the one listener call after the first evaluation. */
    public RealmResults<E> findAllAsync() {
        return new RealmResults<>(realm, this, null, null, true);
    }

    /** The first match in insertion order, or null. */
    public E findFirst() {
        for (Object stored : realm.table(clazz)) {
            if (matches(stored)) {
                return clazz.cast(stored);
            }
        }
        return null;
    }

    /** All matches in insertion order, evaluated now. */
    List<E> evaluate() {
        List<E> found = new ArrayList<>();
        for (Object stored : realm.table(clazz)) {
            if (matches(stored)) {
                found.add(clazz.cast(stored));
            }
        }
        return found;
    }

    private RealmQuery<E> addCondition(String fieldName, Object value) {
        fields.add(Realm.field(clazz, fieldName));
        values.add(value);
        return this;
    }

    private boolean matches(Object stored) {
        for (int i = 0; i < fields.size(); i++) {
            if (!Realm.same(Realm.get(fields.get(i), stored), values.get(i))) {
                return false;
            }
        }
        return true;
    }
}
