// Stand-in for Realm Java (io.realm): its Android library needs native code that cannot load on the JVM, so the
// project compiles against this small in-memory replacement, written from the app's own calls.
package io.realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class DynamicRealmObject extends RealmObject {
    final DynamicRealm realm;
    final DynamicRealm.Row row;

    DynamicRealmObject(DynamicRealm realm, DynamicRealm.Row row) {
        this.realm = realm;
        this.row = row;
    }

    public String getType() {
        check();
        return row.table.getClassName();
    }

    public String getString(String fieldName) {
        return (String) get(fieldName, RealmFieldType.STRING, false);
    }

    public int getInt(String fieldName) {
        return ((Long) get(fieldName, RealmFieldType.INTEGER, true)).intValue();
    }

    public long getLong(String fieldName) {
        return (Long) get(fieldName, RealmFieldType.INTEGER, true);
    }

    public boolean getBoolean(String fieldName) {
        return (Boolean) get(fieldName, RealmFieldType.BOOLEAN, true);
    }

    public float getFloat(String fieldName) {
        return (Float) get(fieldName, RealmFieldType.FLOAT, true);
    }

    public double getDouble(String fieldName) {
        return (Double) get(fieldName, RealmFieldType.DOUBLE, true);
    }

    public Date getDate(String fieldName) {
        return (Date) RealmObjectSchema.norm(get(fieldName, RealmFieldType.DATE, false));
    }

    public byte[] getBlob(String fieldName) {
        return (byte[]) RealmObjectSchema.norm(get(fieldName, RealmFieldType.BINARY, false));
    }

    public DynamicRealmObject getObject(String fieldName) {
        DynamicRealm.Row link = (DynamicRealm.Row) get(fieldName, RealmFieldType.OBJECT, false);
        return link == null || link.deleted ? null : new DynamicRealmObject(realm, link);
    }

    @SuppressWarnings("unchecked")
    public RealmList<DynamicRealmObject> getList(String fieldName) {
        // The list returned is a new standalone copy, so adding to or removing from it leaves the
        // stored links unchanged until setList is called; Realm Java instead returns a managed
        // list whose changes write straight through to the object.
        RealmList<DynamicRealmObject> list = new RealmList<>();
        List<DynamicRealm.Row> links = (List<DynamicRealm.Row>) get(fieldName, RealmFieldType.LIST, false);
        if (links != null) {
            for (DynamicRealm.Row link : links) {
                if (!link.deleted) {
                    list.add(new DynamicRealmObject(realm, link));
                }
            }
        }
        return list;
    }

    public void setString(String fieldName, String value) {
        set(fieldName, RealmFieldType.STRING, value);
    }

    public void setInt(String fieldName, int value) {
        set(fieldName, RealmFieldType.INTEGER, (long) value);
    }

    public void setLong(String fieldName, long value) {
        set(fieldName, RealmFieldType.INTEGER, value);
    }

    public void setBoolean(String fieldName, boolean value) {
        set(fieldName, RealmFieldType.BOOLEAN, value);
    }

    public void setFloat(String fieldName, float value) {
        set(fieldName, RealmFieldType.FLOAT, value);
    }

    public void setDouble(String fieldName, double value) {
        set(fieldName, RealmFieldType.DOUBLE, value);
    }

    public void setDate(String fieldName, Date value) {
        set(fieldName, RealmFieldType.DATE, RealmObjectSchema.norm(value));
    }

    public void setBlob(String fieldName, byte[] value) {
        set(fieldName, RealmFieldType.BINARY, RealmObjectSchema.norm(value));
    }

    public void setObject(String fieldName, DynamicRealmObject value) {
        checkSet(fieldName, RealmFieldType.OBJECT);
        row.set(fieldName, value == null ? null : link(fieldName, value));
    }

    public void setList(String fieldName, RealmList<DynamicRealmObject> list) {
        checkSet(fieldName, RealmFieldType.LIST);
        List<DynamicRealm.Row> links = new ArrayList<>();
        if (list != null) {
            for (DynamicRealmObject value : list) {
                links.add(link(fieldName, value));
            }
        }
        row.set(fieldName, Collections.unmodifiableList(links));
    }

    private void check() {
        realm.check();
        if (row.deleted) {
            throw new IllegalStateException("Object is no longer valid to operate on. Was it deleted by another thread?");
        }
    }

    private Object get(String fieldName, RealmFieldType type, boolean required) {
        check();
        checkField(fieldName, type);
        Object value = row.values.get(fieldName);
        if (value == null && required) {
            throw new IllegalStateException("Field '" + fieldName + "' is null.");
        }
        return value;
    }

    private void checkField(String fieldName, RealmFieldType type) {
        RealmFieldType actual = row.table.getFieldType(fieldName);
        if (actual != type) {
            throw new IllegalArgumentException("Field '" + fieldName + "' is " + actual + ", not " + type + ".");
        }
    }

    private void checkSet(String fieldName, RealmFieldType type) {
        check();
        realm.checkWrite();
        checkField(fieldName, type);
        if (row.table.hasPrimaryKey() && row.table.getPrimaryKey().equals(fieldName)) {
            throw new IllegalArgumentException("Primary key field '" + fieldName
                    + "' cannot be changed after object was created.");
        }
    }

    private void set(String fieldName, RealmFieldType type, Object value) {
        checkSet(fieldName, type);
        row.set(fieldName, value);
    }

    private DynamicRealm.Row link(String fieldName, DynamicRealmObject value) {
        value.check();
        if (value.row.table.store != row.table.store) {
            throw new IllegalArgumentException("Cannot link to an object of another Realm.");
        }
        String target = row.table.target(fieldName);
        if (!value.getType().equals(target)) {
            throw new IllegalArgumentException("Field '" + fieldName + "' links to " + target + ", not "
                    + value.getType() + ".");
        }
        return value.row;
    }
}
