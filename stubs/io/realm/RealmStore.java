// Stand-in for the storage core of Realm Java (io.realm, its native "realm-core" library, which
// cannot load on the JVM): one in-memory store per database path, shared by the whole process.
// Rows are the model objects themselves; the columns are the model's declared fields.
package io.realm;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

final class RealmStore {

    private static final Map<String, RealmStore> STORES = new HashMap<>();
    private static final Map<Class<?>, List<Field>> COLUMNS = new HashMap<>();

    private long schemaVersion;
    private final Map<Class<?>, List<RealmObject>> tables = new HashMap<>();
    /** Bumped on every change, so live results know when to run their query again. */
    long version;
    private Thread writer;
    private Map<Class<?>, List<RealmObject>> savedTables;
    private Map<RealmObject, Object[]> savedValues;
    private final Set<RealmObject> written = Collections.newSetFromMap(new IdentityHashMap<>());
    /** The results with listeners, in the order they were first watched (Realm's call order). */
    private final List<RealmResults<?>> watched = new ArrayList<>();

    private RealmStore(long schemaVersion) {
        this.schemaVersion = schemaVersion;
    }

    /** The store of the configuration's path; an older one is migrated to the configured version. */
    static RealmStore open(RealmConfiguration config) {
        RealmStore store;
        synchronized (STORES) {
            store = STORES.get(config.getPath());
            if (store == null) {
                store = new RealmStore(config.getSchemaVersion());
                STORES.put(config.getPath(), store);
            }
        }
        synchronized (store) {
            // A store with a newer version than the configured one opens unchanged here; Realm
            // throws IllegalArgumentException for it.
            if (store.schemaVersion < config.getSchemaVersion()) {
                if (config.getMigration() != null) {
                    config.getMigration().migrate(new DynamicRealm(store.schemaVersion),
                            store.schemaVersion, config.getSchemaVersion());
                }
                store.schemaVersion = config.getSchemaVersion();
            }
        }
        return store;
    }

    // ---- columns (the model's fields, read by reflection) ----

    static List<Field> columns(Class<?> type) {
        synchronized (COLUMNS) {
            List<Field> fields = COLUMNS.get(type);
            if (fields == null) {
                fields = new ArrayList<>();
                for (Class<?> c = type; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                    for (Field f : c.getDeclaredFields()) {
                        if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0 && !f.isSynthetic()) {
                            f.setAccessible(true);
                            fields.add(f);
                        }
                    }
                }
                COLUMNS.put(type, fields);
            }
            return fields;
        }
    }

    /** The named column; the allowed types, when given, are checked as Realm checks a query's argument. */
    static Field column(Class<?> type, String name, Class<?>... allowed) {
        for (Field f : columns(type)) {
            if (f.getName().equals(name)) {
                if (allowed.length > 0 && !Arrays.asList(allowed).contains(f.getType())) {
                    throw new IllegalArgumentException("Field '" + name + "' of " + type.getSimpleName()
                            + " is a " + f.getType().getSimpleName() + ", not " + allowed[0].getSimpleName());
                }
                return f;
            }
        }
        throw new IllegalArgumentException("Invalid field name: '" + name + "' does not exist in class " + type.getSimpleName());
    }

    static Object get(Field f, Object row) {
        try {
            return f.get(row);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object[] values(RealmObject row) {
        List<Field> fields = columns(row.getClass());
        Object[] values = new Object[fields.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = get(fields.get(i), row);
        }
        return values;
    }

    private static void setValues(RealmObject row, Object[] values) {
        List<Field> fields = columns(row.getClass());
        try {
            for (int i = 0; i < values.length; i++) {
                fields.get(i).set(row, values[i]);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Copies every column; dates and byte arrays are cloned so the copies share nothing. */
    private static void copyValues(RealmObject from, RealmObject to) {
        Object[] values = values(from);
        for (int i = 0; i < values.length; i++) {
            if (values[i] instanceof Date) values[i] = new Date(((Date) values[i]).getTime());
            if (values[i] instanceof byte[]) values[i] = ((byte[]) values[i]).clone();
        }
        setValues(to, values);
    }

    /** A detached (unmanaged) copy of the row. */
    @SuppressWarnings("unchecked")
    static <E extends RealmObject> E copy(E source) {
        try {
            Constructor<?> constructor = source.getClass().getDeclaredConstructor();
            constructor.setAccessible(true);
            E copy = (E) constructor.newInstance();
            copyValues(source, copy);
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("A model needs a constructor without arguments: " + source.getClass(), e);
        }
    }

    // ---- rows ----

    private List<RealmObject> table(Class<?> type) {
        List<RealmObject> rows = tables.get(type);
        if (rows == null) {
            rows = new ArrayList<>();
            tables.put(type, rows);
        }
        return rows;
    }

    synchronized List<RealmObject> rows(Class<?> type) {
        return new ArrayList<>(table(type));
    }

    /** Whether the row is still stored in the version that the current thread's Realm reads. */
    boolean isManaged(RealmObject object) {
        return object.realmStore == this && object.realmRemoved > Realm.readVersion(this);
    }

    /** Stores a copy of the object, or with update writes it over the row of the same primary key. */
    @SuppressWarnings("unchecked")
    synchronized <E extends RealmObject> E put(E object, boolean update) {
        checkWrite();
        if (isManaged(object)) {
            written.add(object);
            version++;
            return object;
        }
        Class<?> type = object.getClass();
        List<RealmObject> rows = table(type);
        for (Field key : columns(type)) {
            if (!key.isAnnotationPresent(PrimaryKey.class)) continue;
            Object id = get(key, object);
            for (RealmObject row : rows) {
                if (Objects.equals(get(key, row), id)) {
                    if (!update) {
                        // Realm throws RealmPrimaryKeyConstraintException here; this stub throws
                        // IllegalArgumentException instead.
                        throw new IllegalArgumentException("Primary key value already exists: " + id + " in " + type.getSimpleName());
                    }
                    // Other threads read these values at once, even before the commit; in Realm
                    // they see them only once their Realm reaches the committed version.
                    copyValues(object, row);
                    written.add(row);
                    version++;
                    return (E) row;
                }
            }
        }
        E row = copy(object);
        row.realmStore = this;
        // Later writes to this row's fields are not checked for a write transaction; Realm's
        // setters throw IllegalStateException outside one.
        rows.add(row);
        written.add(row);
        version++;
        return row;
    }

    synchronized void remove(RealmObject row) {
        checkWrite();
        if (!isManaged(row)) {
            throw new IllegalStateException("This object was deleted or belongs to another Realm.");
        }
        for (Iterator<RealmObject> it = table(row.getClass()).iterator(); it.hasNext(); ) {
            if (it.next() == row) it.remove();
        }
        row.realmRemoved = ++version;
        written.add(row);
    }

    synchronized void removeAll(Class<?> type) {
        checkWrite();
        version++;
        for (RealmObject row : table(type)) {
            row.realmRemoved = version;
            written.add(row);
        }
        table(type).clear();
    }

    // ---- write transactions: one writer at a time, the others wait ----

    private void checkWrite() {
        if (writer != Thread.currentThread()) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }

    synchronized boolean isWriter() {
        return writer == Thread.currentThread();
    }

    synchronized void begin() {
        if (writer == Thread.currentThread()) {
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        while (writer != null) {
            if (!writer.isAlive()) {
                rollback();   // its thread ended inside the transaction
                break;
            }
            try {
                wait(250);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Interrupted while waiting for the write transaction of another thread.", e);
            }
        }
        writer = Thread.currentThread();
        savedTables = new HashMap<>();
        savedValues = new IdentityHashMap<>();
        for (Map.Entry<Class<?>, List<RealmObject>> table : tables.entrySet()) {
            savedTables.put(table.getKey(), new ArrayList<>(table.getValue()));
            for (RealmObject row : table.getValue()) {
                savedValues.put(row, values(row));
            }
        }
        written.clear();
    }

    /** Ends the transaction and returns the watched results whose rows changed. */
    synchronized List<RealmResults<?>> commit() {
        checkWrite();
        version++;
        List<RealmResults<?>> changed = new ArrayList<>();
        for (Iterator<RealmResults<?>> it = watched.iterator(); it.hasNext(); ) {
            RealmResults<?> results = it.next();
            if (results.realm.isClosed()) {
                it.remove();
                continue;
            }
            Object[] before = results.fingerprint;
            try {
                results.fingerprint = fingerprint(results.query.evaluate());
            } catch (IllegalStateException closedMeanwhile) {
                it.remove();
                continue;
            }
            if (!Arrays.deepEquals(before, results.fingerprint) || touches(before) || touches(results.fingerprint)) {
                changed.add(results);
            }
        }
        end();
        return changed;
    }

    /** Puts back the rows and values the store held when the transaction began. */
    synchronized void cancel() {
        checkWrite();
        rollback();
    }

    private void rollback() {
        version++;
        for (List<RealmObject> rows : tables.values()) {
            for (RealmObject row : rows) row.realmRemoved = version;
        }
        tables.clear();
        tables.putAll(savedTables);
        for (Map.Entry<RealmObject, Object[]> saved : savedValues.entrySet()) {
            setValues(saved.getKey(), saved.getValue());
            saved.getKey().realmRemoved = Long.MAX_VALUE;
        }
        end();
    }

    private void end() {
        writer = null;
        savedTables = null;
        savedValues = null;
        written.clear();
        notifyAll();
    }

    // ---- change detection for the results that have listeners ----

    /** True when the results still show rows that a commit their Realm has not yet seen changed. */
    synchronized boolean watch(RealmResults<?> results, boolean on) {
        if (on && watched.stream().noneMatch(r -> r == results)) {
            watched.add(results);
            results.fingerprint = fingerprint(results.query.evaluate());
            return !Arrays.deepEquals(fingerprint(results), results.fingerprint);
        } else if (!on) {
            watched.removeIf(r -> r == results);
        }
        return false;
    }

    /** Each row followed by its column values. */
    private static Object[] fingerprint(List<? extends RealmObject> rows) {
        Object[] print = new Object[rows.size() * 2];
        for (int i = 0; i < rows.size(); i++) {
            print[2 * i] = rows.get(i);
            print[2 * i + 1] = values(rows.get(i));
        }
        return print;
    }

    private boolean touches(Object[] print) {
        for (int i = 0; i < print.length; i += 2) {
            if (written.contains(print[i])) return true;
        }
        return false;
    }
}
