// Stand-in for Realm Java (io.realm): its Android library needs native code that cannot load on the JVM, so the
// project compiles against this small in-memory replacement, written from the app's own calls.
// Results are a snapshot taken by findAll (Realm's are live); deleted objects in them become invalid.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RealmResults<E> extends AbstractList<E> {
    private final DynamicRealm realm;
    private final RealmObjectSchema table;
    private final List<E> items;

    RealmResults(DynamicRealm realm, RealmObjectSchema table, List<E> items) {
        this.realm = realm;
        this.table = table;
        this.items = items;
    }

    @Override
    public E get(int location) {
        realm.check();
        return items.get(location);
    }

    @Override
    public int size() {
        realm.check();
        return items.size();
    }

    @SuppressWarnings("unchecked")
    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        realm.check();
        RealmFieldType type = table.getFieldType(fieldName);
        if (type == RealmFieldType.OBJECT || type == RealmFieldType.LIST || type == RealmFieldType.BINARY) {
            throw new IllegalArgumentException("Field '" + fieldName + "' of type " + type + " cannot be sorted.");
        }
        Comparator<Object> order = Comparator.nullsFirst((a, b) -> ((Comparable<Object>) a).compareTo(b));
        if (sortOrder == Sort.DESCENDING) {
            order = order.reversed();
        }
        List<E> sorted = new ArrayList<>(items);
        sorted.sort(Comparator.comparing(e -> ((DynamicRealmObject) e).row.values.get(fieldName), order));
        return new RealmResults<>(realm, table, sorted);
    }

    public boolean deleteAllFromRealm() {
        realm.checkWrite();
        List<DynamicRealm.Row> rows = new ArrayList<>();
        for (E item : items) {
            rows.add(((DynamicRealmObject) item).row);
        }
        table.deleteRows(rows);
        boolean any = !items.isEmpty();
        items.clear();
        return any;
    }
}
