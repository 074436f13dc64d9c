// Stands in for Realm's io.realm.RealmResults: a live, optionally sorted view of a query's matches.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.AbstractList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Evaluates its query again whenever the store changed since the last evaluation, so it always
 * shows the state its Realm instance sees. Listeners are called on the main looper after every
 * committed transaction, until the Realm instance that made this result is closed.
 */
public class RealmResults<E extends RealmModel> extends AbstractList<E> {

    private static final OrderedCollectionChangeSet CHANGE_SET = new OrderedCollectionChangeSet() {
    };

    final Realm realm;
    private final RealmQuery<E> query;
    private final Field sortField;
    private final Sort sortOrder;
    private final boolean async;
    private final List<Object> listeners = new CopyOnWriteArrayList<>();
    private List<E> rows;
    private long evaluatedAt = -1;

    RealmResults(Realm realm, RealmQuery<E> query, Field sortField, Sort sortOrder, boolean async) {
        this.realm = realm;
        this.query = query;
        this.sortField = sortField;
        this.sortOrder = sortOrder;
        this.async = async;
        rows();
        if (async) {
            // Like Realm's first async load: listeners added right after findAllAsync hear of it.
            postChange();
        }
    }

    @Override
    public E get(int index) {
        return rows().get(index);
    }

    @Override
    public int size() {
        return rows().size();
    }

    /** A new live result with the same query, ordered by the field; strings ignore case, nulls come first. */
    public RealmResults<E> sort(String fieldName, Sort order) {
        return new RealmResults<>(realm, query, Realm.field(query.clazz, fieldName), order, async);
    }

    /** Deletes the current rows from the store; must run inside a transaction of this result's Realm. */
    public boolean deleteAllFromRealm() {
        List<E> doomed = rows();
        realm.delete(query.clazz, doomed);
        return !doomed.isEmpty();
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        addListener(listener);
    }

    public void addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        addListener(listener);
    }

    public void removeAllChangeListeners() {
        listeners.clear();
        Realm.unwatch(this);
    }

    /** Calls the listeners on the main looper (if any are left then). */
    void postChange() {
        Looper main = Looper.getMainLooper();
        if (main != null) {
            new Handler(main).post(this::deliver);
        }
    }

    private void addListener(Object listener) {
        if (realm.isClosed()) {
            throw new IllegalStateException("This Realm instance has already been closed.");
        }
        listeners.add(listener);
        Realm.watch(this);
    }

    @SuppressWarnings("unchecked")
    private void deliver() {
        if (realm.isClosed()) {
            return;
        }
        for (Object listener : listeners) {
            if (!listeners.contains(listener)) {
                continue;
            }
            if (listener instanceof RealmChangeListener) {
                ((RealmChangeListener<RealmResults<E>>) listener).onChange(this);
            } else {
                ((OrderedRealmCollectionChangeListener<RealmResults<E>>) listener).onChange(this, CHANGE_SET);
            }
        }
    }

    private synchronized List<E> rows() {
        long version = Realm.version();
        if (rows == null || version != evaluatedAt) {
            List<E> found = query.evaluate();
            if (sortField != null) {
                Comparator<E> order = (a, b) -> compare(Realm.get(sortField, a), Realm.get(sortField, b));
                found.sort(sortOrder == Sort.DESCENDING ? order.reversed() : order);
            }
            rows = found;
            evaluatedAt = version;
        }
        return rows;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof String && b instanceof String) {
            return ((String) a).compareToIgnoreCase((String) b);
        }
        if (a instanceof Number && b instanceof Number) {
            if (Realm.isIntegral(a) && Realm.isIntegral(b)) {
                return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
            }
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return ((Comparable) a).compareTo(b);
    }
}
