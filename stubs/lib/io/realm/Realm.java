// Stand-in for Realm (io.realm.Realm): the objects of each RealmObject class are kept per configuration as maps of
// their fields (read by reflection; @Ignore fields left out), keyed by the @PrimaryKey value, and written with Java
// serialization to a file named by the configuration in the app's files dir on each commit; the file is read on the
// first open after init, when a differing schema version calls the configuration's migration.
package io.realm;

import android.content.Context;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

public class Realm {

    private static File filesDir;
    private static RealmConfiguration defaultConfiguration;
    private static final Map<String, Store> STORES = new HashMap<>();

    private final RealmConfiguration configuration;

    private Realm(RealmConfiguration configuration) {
        this.configuration = configuration;
    }

    /** Starts the stores afresh: each is read again from its file on first use. */
    public static synchronized void init(Context context) {
        filesDir = context.getFilesDir();
        STORES.clear();
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    /**
     * A new Realm is made on each call, not Realm's cached per-thread instance, and a missing
     * default configuration here only fails on first use, with a NullPointerException.
     */
    public static synchronized Realm getDefaultInstance() {
        return new Realm(defaultConfiguration);
    }

    synchronized static Store store(RealmConfiguration configuration) {
        Store store = STORES.get(configuration.getRealmFileName());
        if (store == null) {
            store = new Store(new File(filesDir, configuration.getRealmFileName()), configuration);
            STORES.put(configuration.getRealmFileName(), store);
        }
        return store;
    }

    Store store() {
        return store(configuration);
    }

    /** One writer at a time, as with Realm; other threads wait here. */
    public void beginTransaction() {
        store().writeLock.lock();
    }

    public void commitTransaction() {
        Store store = store();
        store.save();
        store.writeLock.unlock();
    }

    /** Drops the changes made since beginTransaction: the store is read again as last committed. */
    public void cancelTransaction() {
        Store store = store();
        store.revert();
        store.writeLock.unlock();
    }

    /** Stores a copy of the object; one with the same primary key is replaced. */
    public <E extends RealmObject> E copyToRealm(E object) {
        store().put(object);
        return object;
    }

    public <E extends RealmObject> List<E> copyToRealm(Iterable<E> objects) {
        List<E> list = new ArrayList<>();
        for (E object : objects) {
            list.add(copyToRealm(object));
        }
        return list;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    /** The objects of one configuration: class name → primary key → field name → value. */
    static final class Store {
        final ReentrantLock writeLock = new ReentrantLock();
        private final File file;
        private final long version;
        private HashMap<String, LinkedHashMap<Object, HashMap<String, Object>>> tables = new HashMap<>();

        Store(File file, RealmConfiguration configuration) {
            this.file = file;
            version = configuration.getSchemaVersion();
            long oldVersion = revert();
            // A differing version with no migration is read as it is, where Realm would throw; a
            // migration that does run gets a DynamicRealm that gives no access to the data.
            if (oldVersion != version && configuration.getMigration() != null) {
                configuration.getMigration().migrate(new DynamicRealm(), oldVersion, version);
                save();
            }
        }

        /** Reads the tables as last saved (none without a file); returns the saved schema version. */
        @SuppressWarnings("unchecked")
        synchronized long revert() {
            tables = new HashMap<>();
            if (!file.exists()) {
                return version;
            }
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                long savedVersion = in.readLong();
                tables = (HashMap<String, LinkedHashMap<Object, HashMap<String, Object>>>) in.readObject();
                return savedVersion;
            } catch (IOException | ClassNotFoundException e) {
                throw new IllegalStateException("Cannot read " + file, e);
            }
        }

        synchronized void put(RealmObject object) {
            HashMap<String, Object> row = new HashMap<>();
            try {
                for (Field field : fields(object.getClass())) {
                    row.put(field.getName(), field.get(object));
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            Object key = key(object);
            tables.computeIfAbsent(object.getClass().getName(), name -> new LinkedHashMap<>())
                    .put(key != null ? key : UUID.randomUUID().toString(), row);
        }

        /**
         * An object without a primary key is never removed here, since it was stored under a
         * random key, whereas Realm deletes it.
         */
        synchronized void delete(RealmObject object) {
            LinkedHashMap<Object, HashMap<String, Object>> table = tables.get(object.getClass().getName());
            if (table != null) {
                table.remove(key(object));
            }
        }

        synchronized <E extends RealmObject> RealmResults<E> find(Realm realm, Class<E> clazz,
                                                                   Map<String, Object> conditions) {
            RealmResults<E> results = new RealmResults<>();
            LinkedHashMap<Object, HashMap<String, Object>> table = tables.get(clazz.getName());
            if (table == null) {
                return results;
            }
            try {
                for (HashMap<String, Object> row : table.values()) {
                    if (matches(row, conditions)) {
                        E object = clazz.getDeclaredConstructor().newInstance();
                        for (Field field : fields(clazz)) {
                            if (row.containsKey(field.getName())) {
                                field.set(object, row.get(field.getName()));
                            }
                        }
                        object.realm = realm;
                        results.add(object);
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            return results;
        }

        synchronized void save() {
            file.getParentFile().mkdirs();
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
                out.writeLong(version);
                out.writeObject(tables);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot write " + file, e);
            }
        }

        private static boolean matches(Map<String, Object> row, Map<String, Object> conditions) {
            for (Map.Entry<String, Object> condition : conditions.entrySet()) {
                Object value = row.get(condition.getKey());
                Object wanted = condition.getValue();
                boolean equal = value instanceof Number && wanted instanceof Number
                        ? ((Number) value).longValue() == ((Number) wanted).longValue()
                        : Objects.equals(value, wanted);
                if (!equal) {
                    return false;
                }
            }
            return true;
        }

        private static Object key(RealmObject object) {
            try {
                for (Field field : fields(object.getClass())) {
                    if (field.isAnnotationPresent(PrimaryKey.class)) {
                        return field.get(object);
                    }
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            return null;
        }

        private static List<Field> fields(Class<?> clazz) {
            List<Field> fields = new ArrayList<>();
            for (Class<?> c = clazz; c != null && c != RealmObject.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)
                            || field.isAnnotationPresent(Ignore.class)) {
                        continue;
                    }
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
            return fields;
        }
    }
}
