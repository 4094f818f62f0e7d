// Stand-in for Realm Java (io.realm): its Android library needs native code that cannot load on the JVM, so the
// project compiles against this small in-memory replacement, written from the app's own calls.
// Data lives for the process per realm name; instances are cached per thread with a reference count; a write
// transaction holds the realm's lock and journals every change so that cancelTransaction can undo it.
package io.realm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantLock;

public class DynamicRealm {
    final Store store;
    private final Thread owner = Thread.currentThread();
    private final RealmSchema schema;
    private int refs = 1;
    private boolean closed;

    private DynamicRealm(Store store) {
        this.store = store;
        this.schema = new RealmSchema(this);
    }

    public static DynamicRealm getInstance(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        Store store = Store.named(configuration.getRealmFileName());
        DynamicRealm realm = store.instances.get();
        if (realm == null) {
            realm = new DynamicRealm(store);
            store.instances.set(realm);
        } else {
            realm.refs++;
        }
        return realm;
    }

    public void close() {
        if (Thread.currentThread() != owner) {
            throw new IllegalStateException("Realm access from incorrect thread.");
        }
        if (closed || --refs > 0) {
            return;
        }
        cancelTransaction();
        closed = true;
        store.instances.remove();
    }

    public boolean isClosed() {
        return closed;
    }

    void check() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed.");
        }
        if (Thread.currentThread() != owner) {
            throw new IllegalStateException("Realm access from incorrect thread.");
        }
    }

    void checkWrite() {
        check();
        store.checkWrite();
    }

    public RealmSchema getSchema() {
        check();
        return schema;
    }

    public void beginTransaction() {
        check();
        if (store.lock.isHeldByCurrentThread()) {
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        store.lock.lock();
    }

    public void commitTransaction() {
        checkWrite();
        store.journal.clear();
        store.lock.unlock();
    }

    /** Undoes the open transaction's changes; does nothing when none is open. */
    public void cancelTransaction() {
        if (!store.lock.isHeldByCurrentThread()) {
            return;
        }
        while (!store.journal.isEmpty()) {
            store.journal.pop().run();
        }
        store.lock.unlock();
    }

    public void deleteAll() {
        checkWrite();
        for (RealmObjectSchema table : store.classes.values()) {
            table.deleteRows(table.rows);
        }
    }

    public void delete(String className) {
        checkWrite();
        RealmObjectSchema table = table(className);
        table.deleteRows(table.rows);
    }

    public DynamicRealmObject createObject(String className) {
        checkWrite();
        RealmObjectSchema table = table(className);
        if (table.hasPrimaryKey()) {
            throw new IllegalArgumentException("'" + className + "' has a primary key, use"
                    + " 'createObject(String, Object)' instead.");
        }
        return new DynamicRealmObject(this, table.newRow());
    }

    public DynamicRealmObject createObject(String className, Object primaryKeyValue) {
        checkWrite();
        RealmObjectSchema table = table(className);
        if (!table.hasPrimaryKey()) {
            throw new IllegalArgumentException("'" + className + "' has no primary key.");
        }
        String key = table.getPrimaryKey();
        table.checkType(key, primaryKeyValue == null ? null : primaryKeyValue.getClass());
        Object value = RealmObjectSchema.norm(primaryKeyValue);
        for (Row row : table.rows) {
            if (Objects.equals(row.values.get(key), value)) {
                // A repeated key fails here with IllegalArgumentException, unlike Realm Java,
                // which throws RealmPrimaryKeyConstraintException.
                throw new IllegalArgumentException("Primary key value already exists: " + primaryKeyValue + " .");
            }
        }
        Row row = table.newRow();
        row.set(key, value);
        return new DynamicRealmObject(this, row);
    }

    public RealmQuery<DynamicRealmObject> where(String className) {
        check();
        return new RealmQuery<>(this, table(className));
    }

    private RealmObjectSchema table(String className) {
        RealmObjectSchema table = store.classes.get(className);
        if (table == null) {
            throw new IllegalArgumentException("Class '" + className + "' does not exist.");
        }
        return table;
    }

    /** One realm's data. Maps and lists are replaced, never changed in place, so readers need no lock. */
    static final class Store {
        private static final Map<String, Store> ALL = new HashMap<>();
        final ReentrantLock lock = new ReentrantLock();
        final ThreadLocal<DynamicRealm> instances = new ThreadLocal<>();
        final Deque<Runnable> journal = new ArrayDeque<>();
        volatile Map<String, RealmObjectSchema> classes = new TreeMap<>();

        static synchronized Store named(String name) {
            return ALL.computeIfAbsent(name, n -> new Store());
        }

        void checkWrite() {
            if (!lock.isHeldByCurrentThread()) {
                throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
            }
        }

        void setClasses(Map<String, RealmObjectSchema> value) {
            Map<String, RealmObjectSchema> old = classes;
            journal.push(() -> classes = old);
            classes = value;
        }
    }

    static final class Row {
        final RealmObjectSchema table;
        volatile Map<String, Object> values = new HashMap<>();
        volatile boolean deleted;

        Row(RealmObjectSchema table) {
            this.table = table;
        }

        void set(String field, Object value) {
            Map<String, Object> old = values;
            table.store.journal.push(() -> values = old);
            Map<String, Object> copy = new HashMap<>(old);
            copy.put(field, value);
            // The new map is visible at once to this realm's instances on every thread, so another
            // thread reads values that are not yet committed; Realm Java gives each thread its own
            // versioned snapshot and shows a write there only after commit.
            values = copy;
        }

        void setDeleted(boolean value) {
            table.store.journal.push(() -> deleted = !value);
            deleted = value;
        }
    }
}
