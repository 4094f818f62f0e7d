// Stand-in for Realm Java (io.realm): its Android library needs native code that cannot load on the JVM, so the
// project compiles against this small in-memory replacement, written from the app's own calls.
package io.realm;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Reads the store's class map, and on create or remove swaps in an edited TreeMap copy, so classes
 * are then listed by name; remove deletes the class's rows first.
 */
public class RealmSchema {
    private final DynamicRealm realm;

    RealmSchema(DynamicRealm realm) {
        this.realm = realm;
    }

    public boolean contains(String className) {
        return realm.store.classes.containsKey(className);
    }

    public RealmObjectSchema get(String className) {
        return realm.store.classes.get(className);
    }

    public Set<RealmObjectSchema> getAll() {
        return new LinkedHashSet<>(realm.store.classes.values());
    }

    public RealmObjectSchema create(String className) {
        realm.checkWrite();
        if (className == null || className.isEmpty()) {
            throw new IllegalArgumentException("A non-empty class name is required.");
        }
        if (contains(className)) {
            throw new IllegalArgumentException("Class already exists: " + className);
        }
        RealmObjectSchema table = new RealmObjectSchema(realm.store, className);
        Map<String, RealmObjectSchema> classes = new TreeMap<>(realm.store.classes);
        classes.put(className, table);
        realm.store.setClasses(classes);
        return table;
    }

    public void remove(String className) {
        realm.checkWrite();
        RealmObjectSchema table = get(className);
        if (table == null) {
            throw new IllegalArgumentException("Cannot remove class because it is not in this Realm: " + className);
        }
        table.deleteRows(table.rows);
        Map<String, RealmObjectSchema> classes = new TreeMap<>(realm.store.classes);
        classes.remove(className);
        realm.store.setClasses(classes);
    }
}
