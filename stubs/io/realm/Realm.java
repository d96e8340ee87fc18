// Stands in for Realm Java's native engine (io.realm), which cannot load on a desktop JVM: a plain
// in-memory store with only the members the SDK calls.
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * An instance of the store a configuration names. Stored objects are the ones copyToRealm made:
 * queries return them, and changing one changes what is stored. copyFromRealm gives detached deep
 * copies. Transactions on one store run one at a time.
 */
public class Realm {
    private static final Executor ASYNC_TRANSACTIONS = Executors.newSingleThreadExecutor(runnable -> {
        final Thread thread = new Thread(runnable, "realm-async-transactions");
        thread.setDaemon(true);
        return thread;
    });

    private final RealmConfiguration configuration;
    private final Store store;

    private Realm(RealmConfiguration configuration) {
        this.configuration = configuration;
        this.store = Store.open(configuration);
    }

    public interface Transaction {
        void execute(Realm realm);
    }

    /** The in-memory stores need nothing from the context. */
    public static void init(Context context) {
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        // Each call makes a new instance over the shared store; Realm Java hands back a
        // reference-counted instance cached per thread.
        return new Realm(configuration);
    }

    /**
     * Exceptions from the transaction propagate and whatever it changed stays stored; Realm Java
     * cancels the transaction and rolls those changes back.
     */
    public void executeTransaction(Transaction transaction) {
        synchronized (store) {
            transaction.execute(this);
        }
    }

    /** Runs the transaction on a background thread with its own instance. */
    public void executeTransactionAsync(Transaction transaction) {
        // Returns nothing and takes no callbacks, unlike Realm Java's overloads, which return a
        // RealmAsyncTask.
        ASYNC_TRANSACTIONS.execute(() -> {
            final Realm realm = getInstance(configuration);
            try {
                realm.executeTransaction(transaction);
            } finally {
                realm.close();
            }
        });
    }

    /** The store stays in memory for the life of the process. */
    public void close() {
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(store, clazz);
    }

    /** Stores a copy of the object (and of the objects it links); an object already stored is returned as it is. */
    public <E extends RealmModel> E copyToRealm(E object, ImportFlag... flags) {
        // Runs with or without a transaction; Realm Java throws IllegalStateException when
        // copyToRealm is called outside a write transaction.
        synchronized (store) {
            return store.copyIn(object, false);
        }
    }

    /** Like copyToRealm, but an object with the same primary key value is replaced by the copy's values. */
    public <E extends RealmModel> E copyToRealmOrUpdate(E object, ImportFlag... flags) {
        synchronized (store) {
            return store.copyIn(object, true);
        }
    }

    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> objects) {
        synchronized (store) {
            final List<E> copies = new ArrayList<>();
            for (E object : objects) {
                // Detaches any object, stored or not; Realm Java's copyFromRealm throws
                // IllegalArgumentException for an object that is not managed.
                copies.add(Store.detach(object));
            }
            return copies;
        }
    }

    public <E extends RealmModel> E copyFromRealm(E object) {
        synchronized (store) {
            return Store.detach(object);
        }
    }

    /** The objects stored under one configuration name, by class, and the description of its schema. */
    static final class Store {
        private static final Map<String, Store> STORES = new HashMap<>();
        private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();

        private long version;
        private final RealmSchema schema = new RealmSchema();
        private final Map<Class<?>, List<RealmModel>> objects = new HashMap<>();
        private final Set<Object> managed = Collections.newSetFromMap(new IdentityHashMap<>());

        /** A new store starts at the configured version; a store at an older one is migrated first. */
        static Store open(RealmConfiguration configuration) {
            synchronized (STORES) {
                Store store = STORES.get(configuration.name);
                if (store == null) {
                    store = new Store();
                    store.version = configuration.schemaVersion;
                    for (Class<?> clazz : configuration.modelClasses) {
                        store.describe(clazz);
                    }
                    STORES.put(configuration.name, store);
                } else if (store.version < configuration.schemaVersion) {
                    synchronized (store) {
                        if (configuration.migration == null) {
                            // Realm Java reports a missing migration with
                            // RealmMigrationNeededException rather than IllegalStateException.
                            throw new IllegalStateException("Migration is required from version " + store.version + " to " + configuration.schemaVersion);
                        }
                        configuration.migration.migrate(new DynamicRealm(store.schema), store.version, configuration.schemaVersion);
                        store.version = configuration.schemaVersion;
                    }
                }
                // A configuration with a lower schemaVersion than the store's gets the store as it
                // is, and later opens never describe new model classes; Realm Java rejects a lower
                // version and a schema changed without a version bump.
                return store;
            }
        }

        private void describe(Class<?> clazz) {
            final RealmObjectSchema objectSchema = schema.create(clazz.getSimpleName());
            for (Field field : fields(clazz)) {
                final Class<?> type = field.getType();
                objectSchema.describe(field.getName(), field.getGenericType().getTypeName().replaceAll("[\\w$]+\\.", ""),
                        !type.isPrimitive() && type != RealmList.class);
                if (field.isAnnotationPresent(PrimaryKey.class)) {
                    objectSchema.primaryKey = field.getName();
                }
            }
        }

        List<RealmModel> objects(Class<?> clazz) {
            return objects.computeIfAbsent(clazz, key -> new ArrayList<>());
        }

        @SuppressWarnings("unchecked")
        <E> E copyIn(E object, boolean update) {
            if (object == null || managed.contains(object)) {
                return object;
            }
            final Class<?> clazz = object.getClass();
            final Field primaryKey = primaryKey(clazz);
            Object target = null;
            if (primaryKey != null) {
                final Object key = get(primaryKey, object);
                target = objects(clazz).stream().filter(stored -> Objects.equals(get(primaryKey, stored), key)).findFirst().orElse(null);
                if (target != null && !update) {
                    // A duplicate key gives IllegalArgumentException in this stub; Realm Java
                    // throws RealmPrimaryKeyConstraintException.
                    throw new IllegalArgumentException("Primary key value already exists: " + key);
                }
            }
            if (target == null) {
                target = newInstance(clazz);
                objects(clazz).add((RealmModel) target);
                managed.add(target);
            }
            for (Field field : fields(clazz)) {
                set(field, target, storedValue(get(field, object), update));
            }
            return (E) target;
        }

        @SuppressWarnings("unchecked")
        static <E> E detach(E object) {
            if (object == null) {
                return null;
            }
            final Object copy = newInstance(object.getClass());
            for (Field field : fields(object.getClass())) {
                set(field, copy, detachedValue(get(field, object)));
            }
            return (E) copy;
        }

        /** A stored copy of a field value: linked objects are stored too, lists and maps copied. */
        @SuppressWarnings("unchecked")
        private Object storedValue(Object value, boolean update) {
            if (value instanceof RealmModel) {
                return copyIn(value, update);
            } else if (value instanceof RealmList) {
                final RealmList<Object> list = new RealmList<>();
                for (Object element : (List<Object>) value) {
                    list.add(storedValue(element, update));
                }
                return list;
            } else if (value instanceof RealmDictionary) {
                final RealmDictionary<Object> dictionary = new RealmDictionary<>();
                for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                    dictionary.put(entry.getKey(), storedValue(entry.getValue(), update));
                }
                return dictionary;
            }
            return value;
        }

        @SuppressWarnings("unchecked")
        private static Object detachedValue(Object value) {
            if (value instanceof RealmModel) {
                return detach(value);
            } else if (value instanceof RealmList) {
                final RealmList<Object> list = new RealmList<>();
                for (Object element : (List<Object>) value) {
                    list.add(detachedValue(element));
                }
                return list;
            } else if (value instanceof RealmDictionary) {
                final RealmDictionary<Object> dictionary = new RealmDictionary<>();
                for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                    dictionary.put(entry.getKey(), detachedValue(entry.getValue()));
                }
                return dictionary;
            }
            return value;
        }

        void remove(Object object) {
            objects(object.getClass()).removeIf(stored -> stored == object);
            managed.remove(object);
        }

        /**
         * Works outside a transaction; Realm Java requires a write transaction for deleting an
         * object.
         */
        static void delete(Object object) {
            synchronized (STORES) {
                for (Store store : STORES.values()) {
                    synchronized (store) {
                        if (store.managed.contains(object)) {
                            store.remove(object);
                            return;
                        }
                    }
                }
            }
            throw new IllegalStateException("Object not managed by Realm, so it cannot be removed.");
        }

        static Object read(Object object, String fieldName) {
            for (Field field : fields(object.getClass())) {
                if (field.getName().equals(fieldName)) {
                    return get(field, object);
                }
            }
            throw new IllegalArgumentException("Field '" + fieldName + "' not found in class '" + object.getClass().getSimpleName() + "'");
        }

        /** The persisted fields: every instance field declared below RealmObject, except transient ones. */
        private static List<Field> fields(Class<?> clazz) {
            // Fields marked with Realm Java's @Ignore are persisted here, while Realm Java leaves
            // them out.
            return FIELDS.computeIfAbsent(clazz, key -> {
                final List<Field> fields = new ArrayList<>();
                for (Class<?> type = key; type != null && type != RealmObject.class && type != Object.class; type = type.getSuperclass()) {
                    for (Field field : type.getDeclaredFields()) {
                        final int modifiers = field.getModifiers();
                        if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()) {
                            field.setAccessible(true);
                            fields.add(field);
                        }
                    }
                }
                return fields;
            });
        }

        private static Field primaryKey(Class<?> clazz) {
            for (Field field : fields(clazz)) {
                if (field.isAnnotationPresent(PrimaryKey.class)) {
                    return field;
                }
            }
            return null;
        }

        private static Object newInstance(Class<?> clazz) {
            try {
                final Constructor<?> constructor = clazz.getDeclaredConstructor();
                constructor.setAccessible(true);
                return constructor.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Can't create a " + clazz.getName() + ": " + e, e);
            }
        }

        private static Object get(Field field, Object object) {
            try {
                return field.get(object);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        private static void set(Field field, Object object, Object value) {
            try {
                field.set(object, value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
