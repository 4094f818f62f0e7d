// Stand-in for Realm Java (io.realm): its Android library needs native code that cannot load on the JVM, so the
// project compiles against this small in-memory replacement, written from the app's own calls.
package io.realm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps one class's fields, link targets, indexes, primary key and rows in memory; each change
 * swaps in a new collection and first pushes onto the store's journal a step that puts back the
 * old one.
 */
public class RealmObjectSchema {
    /**
     * Only boxed classes are mapped, so addField with a primitive class such as int.class throws
     * here, unlike Realm, which accepts it and makes the field required.
     */
    static final Map<Class<?>, RealmFieldType> TYPES = new HashMap<>();

    static {
        TYPES.put(String.class, RealmFieldType.STRING);
        TYPES.put(Integer.class, RealmFieldType.INTEGER);
        TYPES.put(Short.class, RealmFieldType.INTEGER);
        TYPES.put(Long.class, RealmFieldType.INTEGER);
        TYPES.put(Byte.class, RealmFieldType.INTEGER);
        TYPES.put(Boolean.class, RealmFieldType.BOOLEAN);
        TYPES.put(Float.class, RealmFieldType.FLOAT);
        TYPES.put(Double.class, RealmFieldType.DOUBLE);
        TYPES.put(Date.class, RealmFieldType.DATE);
        TYPES.put(byte[].class, RealmFieldType.BINARY);
    }

    final DynamicRealm.Store store;
    private final String className;
    private volatile Map<String, RealmFieldType> fields = new LinkedHashMap<>();
    private volatile Map<String, String> targets = new HashMap<>();
    private volatile Set<String> indexes = new HashSet<>();
    private volatile String primaryKey;
    volatile List<DynamicRealm.Row> rows = new ArrayList<>();

    RealmObjectSchema(DynamicRealm.Store store, String className) {
        this.store = store;
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    public boolean hasField(String fieldName) {
        return fields.containsKey(fieldName);
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType) {
        RealmFieldType type = TYPES.get(fieldType);
        if (type == null) {
            throw new IllegalArgumentException("Realm doesn't support this field type: " + fieldName + "(" + fieldType + ")");
        }
        return addColumn(fieldName, type, null);
    }

    public RealmObjectSchema addRealmObjectField(String fieldName, RealmObjectSchema objectSchema) {
        return addColumn(fieldName, RealmFieldType.OBJECT, objectSchema.getClassName());
    }

    public RealmObjectSchema addRealmListField(String fieldName, RealmObjectSchema objectSchema) {
        return addColumn(fieldName, RealmFieldType.LIST, objectSchema.getClassName());
    }

    public boolean hasPrimaryKey() {
        return primaryKey != null;
    }

    public RealmObjectSchema addPrimaryKey(String fieldName) {
        store.checkWrite();
        RealmFieldType type = getFieldType(fieldName);
        if (hasPrimaryKey()) {
            throw new IllegalStateException(className + " already has a primary key: " + primaryKey);
        }
        if (type != RealmFieldType.STRING && type != RealmFieldType.INTEGER) {
            throw new IllegalArgumentException("Field '" + fieldName + "' of type " + type + " cannot be a primary key.");
        }
        Set<Object> seen = new HashSet<>();
        for (DynamicRealm.Row row : rows) {
            if (!seen.add(row.values.get(fieldName))) {
                throw new IllegalArgumentException("Field '" + fieldName + "' holds duplicate values.");
            }
        }
        Set<String> index = new HashSet<>(indexes);
        index.add(fieldName);
        define(fields, targets, index, fieldName);
        return this;
    }

    public String getPrimaryKey() {
        if (primaryKey == null) {
            throw new IllegalStateException(className + " does not have a primary key.");
        }
        return primaryKey;
    }

    public boolean hasIndex(String fieldName) {
        getFieldType(fieldName);
        return indexes.contains(fieldName);
    }

    public RealmObjectSchema addIndex(String fieldName) {
        store.checkWrite();
        RealmFieldType type = getFieldType(fieldName);
        if (!EnumSet.of(RealmFieldType.STRING, RealmFieldType.INTEGER, RealmFieldType.BOOLEAN,
                RealmFieldType.DATE).contains(type)) {
            throw new IllegalArgumentException("Field '" + fieldName + "' of type " + type + " cannot be indexed.");
        }
        if (indexes.contains(fieldName)) {
            throw new IllegalStateException(fieldName + " already has an index.");
        }
        Set<String> index = new HashSet<>(indexes);
        index.add(fieldName);
        define(fields, targets, index, primaryKey);
        return this;
    }

    public Set<String> getFieldNames() {
        return new LinkedHashSet<>(fields.keySet());
    }

    public RealmFieldType getFieldType(String fieldName) {
        RealmFieldType type = fields.get(fieldName);
        if (type == null) {
            throw new IllegalArgumentException("Field name doesn't exist on object '" + className + "': " + fieldName);
        }
        return type;
    }

    /** Class name a link field points to. */
    String target(String fieldName) {
        return targets.get(fieldName);
    }

    /** Refuses a value class (null: any value) that does not suit the field's type. */
    void checkType(String fieldName, Class<?> valueClass) {
        RealmFieldType type = getFieldType(fieldName);
        if (valueClass != null && TYPES.get(valueClass) != type) {
            throw new IllegalArgumentException("Field '" + fieldName + "': type mismatch. Was " + type
                    + ", not " + valueClass.getSimpleName() + ".");
        }
    }

    /** Stored form of a value: integers as Long, copies of Date and byte[]. */
    static Object norm(Object value) {
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        return value instanceof byte[] ? ((byte[]) value).clone() : value;
    }

    DynamicRealm.Row newRow() {
        DynamicRealm.Row row = new DynamicRealm.Row(this);
        List<DynamicRealm.Row> list = new ArrayList<>(rows);
        list.add(row);
        setRows(list);
        store.journal.push(() -> row.deleted = true);
        return row;
    }

    void deleteRows(Collection<DynamicRealm.Row> gone) {
        Map<DynamicRealm.Row, Boolean> set = new IdentityHashMap<>();
        for (DynamicRealm.Row row : gone) {
            set.put(row, true);
        }
        List<DynamicRealm.Row> list = new ArrayList<>();
        for (DynamicRealm.Row row : rows) {
            if (set.containsKey(row)) {
                row.setDeleted(true);
            } else {
                list.add(row);
            }
        }
        setRows(list);
    }

    private void setRows(List<DynamicRealm.Row> value) {
        List<DynamicRealm.Row> old = rows;
        store.journal.push(() -> rows = old);
        rows = Collections.unmodifiableList(value);
    }

    private RealmObjectSchema addColumn(String fieldName, RealmFieldType type, String target) {
        store.checkWrite();
        if (fieldName == null || fieldName.isEmpty()) {
            throw new IllegalArgumentException("Field name can not be null or empty");
        }
        if (hasField(fieldName)) {
            throw new IllegalArgumentException("Field already exists in '" + className + "': " + fieldName);
        }
        Map<String, RealmFieldType> f = new LinkedHashMap<>(fields);
        f.put(fieldName, type);
        Map<String, String> t = new HashMap<>(targets);
        t.put(fieldName, target);
        define(f, t, indexes, primaryKey);
        return this;
    }

    private void define(Map<String, RealmFieldType> f, Map<String, String> t, Set<String> i, String key) {
        Map<String, RealmFieldType> oldFields = fields;
        Map<String, String> oldTargets = targets;
        Set<String> oldIndexes = indexes;
        String oldKey = primaryKey;
        store.journal.push(() -> {
            fields = oldFields;
            targets = oldTargets;
            indexes = oldIndexes;
            primaryKey = oldKey;
        });
        fields = f;
        targets = t;
        indexes = i;
        primaryKey = key;
    }
}
