// Stands in for Realm's io.realm.Realm: one process-wide in-memory store instead of the native database.
package io.realm;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Tables map a model class to its stored objects, in insertion order. Committed tables are never
 * changed once published, so readers on any thread use them without a lock. A transaction works
 * on copies of the table lists and publishes them when it commits; only one runs at a time.
 * Objects are shared, not copied: a query returns the stored instances, so a field set on one is
 * set in the store at once (and is not undone if the transaction fails).
 */
public class Realm implements Closeable {

    public interface Transaction {
        void execute(Realm realm);
    }

    private static volatile Map<Class<?>, List<Object>> committed = new HashMap<>();
    private static final ReentrantLock writeLock = new ReentrantLock();
    // Bumped on every change of the tables, so results know when to evaluate their query again.
    private static final AtomicLong version = new AtomicLong();
    // Results with listeners, told after each commit.
    private static final List<RealmResults<?>> watched = new CopyOnWriteArrayList<>();
    private static final Map<Class<?>, Map<String, Field>> fieldCache = new ConcurrentHashMap<>();
    private static final ExecutorService asyncWriter = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "realm-async-transaction");
        thread.setDaemon(true);
        return thread;
    });

    private Map<Class<?>, List<Object>> working;
    private volatile boolean closed;

    private Realm() {
    }

    public static Realm getDefaultInstance() {
        return new Realm();
    }

    /** Stops the listeners of every result made through this instance. */
    @Override
    public void close() {
        closed = true;
        for (RealmResults<?> results : watched) {
            if (results.realm == this) {
                results.removeAllChangeListeners();
            }
        }
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz);
    }

    /** Runs the transaction and commits it; if it throws, its table changes are dropped and the exception passes on. */
    public void executeTransaction(Transaction transaction) {
        checkOpen();
        if (working != null) {
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        writeLock.lock();
        try {
            working = new HashMap<>();
            for (Map.Entry<Class<?>, List<Object>> table : committed.entrySet()) {
                working.put(table.getKey(), new ArrayList<>(table.getValue()));
            }
            transaction.execute(this);
            committed = working;
        } finally {
            working = null;
            version.incrementAndGet();
            writeLock.unlock();
        }
        for (RealmResults<?> results : watched) {
            results.postChange();
        }
    }

    /** Runs the transaction on a background thread with its own instance; transactions queued this way run in order. */
    public void executeTransactionAsync(final Transaction transaction) {
        checkOpen();
        asyncWriter.execute(() -> {
            Realm realm = getDefaultInstance();
            try {
                realm.executeTransaction(transaction);
            } catch (RuntimeException e) {
                // Without an error callback Realm only logs a failed async transaction.
                e.printStackTrace();
            } finally {
                realm.close();
            }
        });
    }

    /** Empties every table. */
    public void deleteAll() {
        checkInTransaction();
        for (List<Object> table : working.values()) {
            table.clear();
        }
        version.incrementAndGet();
    }

    /**
     * Each JSON object updates the stored object with the same primary key, or becomes a new one.
     * Keys map to fields of the same name; only keys present change a field, unknown keys are ignored.
     */
    public <E extends RealmModel> void createOrUpdateAllFromJson(Class<E> clazz, JSONArray json) {
        checkInTransaction();
        try {
            for (int i = 0; i < json.length(); i++) {
                fromJson(clazz, json.getJSONObject(i));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("Could not map JSON to " + clazz.getSimpleName(), e);
        }
    }

    /** Stores a copy (linked objects too), over the stored object with the same primary key; returns the stored one. */
    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        checkInTransaction();
        if (primaryKey(object.getClass()) == null) {
            throw new IllegalArgumentException(object.getClass().getSimpleName() + " has no @PrimaryKey.");
        }
        return (E) store(object);
    }

    /** A detached deep copy: changing it leaves the store alone. */
    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyFromRealm(E object) {
        Object copy = newInstance(object.getClass());
        for (Field field : fields(object.getClass()).values()) {
            set(field, copy, copyValue(get(field, object), false));
        }
        return (E) copy;
    }

    // ---- used by RealmQuery and RealmResults

    boolean isClosed() {
        return closed;
    }

    static long version() {
        return version.get();
    }

    // By identity: results are lists, and two with the same rows are equal.
    static void watch(RealmResults<?> results) {
        if (watched.stream().noneMatch(r -> r == results)) {
            watched.add(results);
        }
    }

    static void unwatch(RealmResults<?> results) {
        watched.removeIf(r -> r == results);
    }

    /** The objects this instance sees: its open transaction's tables, else the committed ones. */
    List<Object> table(Class<?> clazz) {
        Map<Class<?>, List<Object>> tables = working != null ? working : committed;
        List<Object> table = tables.get(clazz);
        return table != null ? table : Collections.emptyList();
    }

    void delete(Class<?> clazz, Collection<?> objects) {
        Set<Object> doomed = Collections.newSetFromMap(new IdentityHashMap<>());
        doomed.addAll(objects);
        writableTable(clazz).removeIf(doomed::contains);
    }

    /** The persisted fields of a model: not static, not transient. */
    static Map<String, Field> fields(Class<?> clazz) {
        return fieldCache.computeIfAbsent(clazz, c -> {
            Map<String, Field> map = new LinkedHashMap<>();
            for (Class<?> k = c; k != null && k != RealmObject.class && k != Object.class; k = k.getSuperclass()) {
                for (Field field : k.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()) {
                        continue;
                    }
                    field.setAccessible(true);
                    map.putIfAbsent(field.getName(), field);
                }
            }
            return map;
        });
    }

    static Field field(Class<?> clazz, String name) {
        Field field = fields(clazz).get(name);
        if (field == null) {
            throw new IllegalArgumentException("Invalid field name '" + name + "' for " + clazz.getSimpleName());
        }
        return field;
    }

    static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Equality as Realm queries see it: numbers by value (an int matches an equal long), the rest by equals. */
    static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            if (isIntegral(a) && isIntegral(b)) {
                return ((Number) a).longValue() == ((Number) b).longValue();
            }
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        return a == null ? b == null : a.equals(b);
    }

    static boolean isIntegral(Object n) {
        return n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte;
    }

    // ---- internals

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed.");
        }
    }

    private void checkInTransaction() {
        checkOpen();
        if (working == null) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }

    private List<Object> writableTable(Class<?> clazz) {
        checkInTransaction();
        version.incrementAndGet();
        return working.computeIfAbsent(clazz, c -> new ArrayList<>());
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field field : fields(clazz).values()) {
            if (field.isAnnotationPresent(io.realm.annotations.PrimaryKey.class)) {
                return field;
            }
        }
        return null;
    }

    /** The stored object whose primary key equals the key of {@code keyValue}'s, or null (also when there is no key). */
    private Object findByKey(Class<?> clazz, Object keyValue) {
        Field key = primaryKey(clazz);
        if (key == null) {
            return null;
        }
        for (Object stored : table(clazz)) {
            if (same(get(key, stored), keyValue)) {
                return stored;
            }
        }
        return null;
    }

    /** Stores a copy of {@code object} and of the objects it links to; returns the stored instance. */
    private Object store(Object object) {
        Class<?> clazz = object.getClass();
        Field key = primaryKey(clazz);
        Object target = key == null ? null : findByKey(clazz, get(key, object));
        if (target == object) {
            return target;
        }
        boolean created = target == null;
        if (created) {
            target = newInstance(clazz);
        }
        for (Field field : fields(clazz).values()) {
            set(field, target, copyValue(get(field, object), true));
        }
        if (created) {
            writableTable(clazz).add(target);
        }
        return target;
    }

    /** Linked objects are stored or detached; lists and dates become new instances; the rest is immutable. */
    private Object copyValue(Object value, boolean toStore) {
        if (value instanceof RealmModel) {
            return toStore ? store(value) : copyFromRealm((RealmModel) value);
        }
        if (value instanceof List) {
            RealmList<Object> copy = new RealmList<>();
            for (Object element : (List<?>) value) {
                copy.add(copyValue(element, toStore));
            }
            return copy;
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        return value;
    }

    private Object fromJson(Class<?> clazz, JSONObject json) throws JSONException {
        Field key = primaryKey(clazz);
        Object target = null;
        if (key != null) {
            if (!json.has(key.getName())) {
                throw new IllegalArgumentException("JSON for " + clazz.getSimpleName() + " lacks the primary key " + key.getName());
            }
            target = findByKey(clazz, scalar(key.getType(), json.get(key.getName())));
        }
        boolean created = target == null;
        if (created) {
            target = newInstance(clazz);
        }
        for (Field field : fields(clazz).values()) {
            if (!json.has(field.getName())) {
                continue;
            }
            Object raw = json.get(field.getName());
            Object value;
            if (raw == JSONObject.NULL) {
                value = null;
            } else if (RealmModel.class.isAssignableFrom(field.getType())) {
                value = fromJson(field.getType(), (JSONObject) raw);
            } else if (List.class.isAssignableFrom(field.getType())) {
                value = listFromJson(field, (JSONArray) raw);
            } else {
                value = scalar(field.getType(), raw);
            }
            if (value != null || !field.getType().isPrimitive()) {
                set(field, target, value);
            }
        }
        if (created) {
            writableTable(clazz).add(target);
        }
        return target;
    }

    private RealmList<Object> listFromJson(Field field, JSONArray array) throws JSONException {
        Type type = field.getGenericType();
        Class<?> elementType = Object.class;
        if (type instanceof ParameterizedType && ((ParameterizedType) type).getActualTypeArguments()[0] instanceof Class) {
            elementType = (Class<?>) ((ParameterizedType) type).getActualTypeArguments()[0];
        }
        RealmList<Object> list = new RealmList<>();
        for (int i = 0; i < array.length(); i++) {
            Object raw = array.get(i);
            if (raw == JSONObject.NULL) {
                list.add(null);
            } else if (RealmModel.class.isAssignableFrom(elementType)) {
                list.add(fromJson(elementType, (JSONObject) raw));
            } else {
                list.add(scalar(elementType, raw));
            }
        }
        return list;
    }

    /** Converts a JSON value to a field type; numbers may come as strings, dates as milliseconds. */
    private static Object scalar(Class<?> type, Object raw) {
        if (type == String.class) {
            return raw.toString();
        }
        if (type == boolean.class || type == Boolean.class) {
            return raw instanceof Boolean ? raw : Boolean.valueOf(raw.toString());
        }
        if (type == Date.class) {
            String text = raw.toString().replace("/Date(", "").replace(")/", "");
            return new Date(new BigDecimal(text).longValue());
        }
        if (!type.isPrimitive() && !Number.class.isAssignableFrom(type)) {
            return raw;
        }
        BigDecimal n = new BigDecimal(raw.toString().trim());
        if (type == int.class || type == Integer.class) {
            return n.intValue();
        } else if (type == long.class || type == Long.class) {
            return n.longValue();
        } else if (type == double.class || type == Double.class) {
            return n.doubleValue();
        } else if (type == float.class || type == Float.class) {
            return n.floatValue();
        } else if (type == short.class || type == Short.class) {
            return n.shortValue();
        } else if (type == byte.class || type == Byte.class) {
            return n.byteValue();
        }
        return raw;
    }

    private static void set(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object newInstance(Class<?> clazz) {
        try {
            java.lang.reflect.Constructor<?> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(clazz.getName() + " needs a no-argument constructor.", e);
        }
    }
}
