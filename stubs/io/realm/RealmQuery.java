// Stand-in for Realm Java (io.realm): its Android library needs native code that cannot load on the JVM, so the
// project compiles against this small in-memory replacement, written from the app's own calls.
// Conditions form a small tree: each group holds OR-branches of AND-ed conditions (and binds tighter than or).
package io.realm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.function.BiPredicate;
import java.util.function.IntPredicate;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * Each builder call checks the realm and the field's type at once, then appends a predicate to the
 * last branch of the innermost open group; findAll tests every stored row against the outermost
 * group and wraps each match, in stored row order.
 */
public class RealmQuery<E> {
    private final DynamicRealm realm;
    private final RealmObjectSchema table;
    private final Deque<Group> groups = new ArrayDeque<>();

    RealmQuery(DynamicRealm realm, RealmObjectSchema table) {
        this.realm = realm;
        this.table = table;
        groups.push(new Group());
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return equalTo(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> equalTo(String fieldName, String value, Case casing) {
        return eq(fieldName, String.class, value, casing, false);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return eq(fieldName, Integer.class, value, Case.SENSITIVE, false);
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return eq(fieldName, Long.class, value, Case.SENSITIVE, false);
    }

    public RealmQuery<E> equalTo(String fieldName, Double value) {
        return eq(fieldName, Double.class, value, Case.SENSITIVE, false);
    }

    public RealmQuery<E> equalTo(String fieldName, Float value) {
        return eq(fieldName, Float.class, value, Case.SENSITIVE, false);
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return eq(fieldName, Boolean.class, value, Case.SENSITIVE, false);
    }

    public RealmQuery<E> equalTo(String fieldName, Date value) {
        return eq(fieldName, Date.class, value, Case.SENSITIVE, false);
    }

    public RealmQuery<E> notEqualTo(String fieldName, String value) {
        return notEqualTo(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> notEqualTo(String fieldName, String value, Case casing) {
        return eq(fieldName, String.class, value, casing, true);
    }

    public RealmQuery<E> notEqualTo(String fieldName, Integer value) {
        return eq(fieldName, Integer.class, value, Case.SENSITIVE, true);
    }

    public RealmQuery<E> notEqualTo(String fieldName, Long value) {
        return eq(fieldName, Long.class, value, Case.SENSITIVE, true);
    }

    public RealmQuery<E> notEqualTo(String fieldName, Double value) {
        return eq(fieldName, Double.class, value, Case.SENSITIVE, true);
    }

    public RealmQuery<E> notEqualTo(String fieldName, Float value) {
        return eq(fieldName, Float.class, value, Case.SENSITIVE, true);
    }

    public RealmQuery<E> notEqualTo(String fieldName, Boolean value) {
        return eq(fieldName, Boolean.class, value, Case.SENSITIVE, true);
    }

    public RealmQuery<E> notEqualTo(String fieldName, Date value) {
        return eq(fieldName, Date.class, value, Case.SENSITIVE, true);
    }

    public RealmQuery<E> greaterThan(String fieldName, int value) {
        return cmp(fieldName, Integer.class, value, c -> c > 0);
    }

    public RealmQuery<E> greaterThan(String fieldName, long value) {
        return cmp(fieldName, Long.class, value, c -> c > 0);
    }

    public RealmQuery<E> greaterThan(String fieldName, double value) {
        return cmp(fieldName, Double.class, value, c -> c > 0);
    }

    public RealmQuery<E> greaterThan(String fieldName, float value) {
        return cmp(fieldName, Float.class, value, c -> c > 0);
    }

    public RealmQuery<E> greaterThan(String fieldName, Date value) {
        return cmp(fieldName, Date.class, value, c -> c > 0);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, int value) {
        return cmp(fieldName, Integer.class, value, c -> c >= 0);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, long value) {
        return cmp(fieldName, Long.class, value, c -> c >= 0);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, double value) {
        return cmp(fieldName, Double.class, value, c -> c >= 0);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, float value) {
        return cmp(fieldName, Float.class, value, c -> c >= 0);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, Date value) {
        return cmp(fieldName, Date.class, value, c -> c >= 0);
    }

    public RealmQuery<E> lessThan(String fieldName, int value) {
        return cmp(fieldName, Integer.class, value, c -> c < 0);
    }

    public RealmQuery<E> lessThan(String fieldName, long value) {
        return cmp(fieldName, Long.class, value, c -> c < 0);
    }

    public RealmQuery<E> lessThan(String fieldName, double value) {
        return cmp(fieldName, Double.class, value, c -> c < 0);
    }

    public RealmQuery<E> lessThan(String fieldName, float value) {
        return cmp(fieldName, Float.class, value, c -> c < 0);
    }

    public RealmQuery<E> lessThan(String fieldName, Date value) {
        return cmp(fieldName, Date.class, value, c -> c < 0);
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, int value) {
        return cmp(fieldName, Integer.class, value, c -> c <= 0);
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, long value) {
        return cmp(fieldName, Long.class, value, c -> c <= 0);
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, double value) {
        return cmp(fieldName, Double.class, value, c -> c <= 0);
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, float value) {
        return cmp(fieldName, Float.class, value, c -> c <= 0);
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, Date value) {
        return cmp(fieldName, Date.class, value, c -> c <= 0);
    }

    public RealmQuery<E> between(String fieldName, int from, int to) {
        return greaterThanOrEqualTo(fieldName, from).lessThanOrEqualTo(fieldName, to);
    }

    public RealmQuery<E> between(String fieldName, long from, long to) {
        return greaterThanOrEqualTo(fieldName, from).lessThanOrEqualTo(fieldName, to);
    }

    public RealmQuery<E> between(String fieldName, double from, double to) {
        return greaterThanOrEqualTo(fieldName, from).lessThanOrEqualTo(fieldName, to);
    }

    public RealmQuery<E> between(String fieldName, float from, float to) {
        return greaterThanOrEqualTo(fieldName, from).lessThanOrEqualTo(fieldName, to);
    }

    public RealmQuery<E> between(String fieldName, Date from, Date to) {
        return greaterThanOrEqualTo(fieldName, from).lessThanOrEqualTo(fieldName, to);
    }

    /** Case-sensitive; '*' matches any run of characters, '?' one character. */
    public RealmQuery<E> like(String fieldName, String value) {
        StringBuilder regex = new StringBuilder();
        for (char ch : value.toCharArray()) {
            regex.append(ch == '*' ? ".*" : ch == '?' ? "." : Pattern.quote(String.valueOf(ch)));
        }
        Pattern pattern = Pattern.compile(regex.toString(), Pattern.DOTALL);
        return text(fieldName, value, Case.SENSITIVE, (have, want) -> pattern.matcher(have).matches());
    }

    /**
     * Here beginsWith, endsWith and contains exist only with a Case argument, while Realm also has
     * two-argument forms that compare case-sensitively.
     */
    public RealmQuery<E> beginsWith(String fieldName, String value, Case casing) {
        return text(fieldName, value, casing, String::startsWith);
    }

    public RealmQuery<E> endsWith(String fieldName, String value, Case casing) {
        return text(fieldName, value, casing, String::endsWith);
    }

    public RealmQuery<E> contains(String fieldName, String value, Case casing) {
        return text(fieldName, value, casing, String::contains);
    }

    public RealmQuery<E> in(String fieldName, String[] values) {
        return in(fieldName, values, Case.SENSITIVE);
    }

    public RealmQuery<E> in(String fieldName, String[] values, Case casing) {
        return anyOf(fieldName, values, casing);
    }

    public RealmQuery<E> in(String fieldName, Integer[] values) {
        return anyOf(fieldName, values, Case.SENSITIVE);
    }

    public RealmQuery<E> in(String fieldName, Long[] values) {
        return anyOf(fieldName, values, Case.SENSITIVE);
    }

    public RealmQuery<E> in(String fieldName, Double[] values) {
        return anyOf(fieldName, values, Case.SENSITIVE);
    }

    public RealmQuery<E> in(String fieldName, Float[] values) {
        return anyOf(fieldName, values, Case.SENSITIVE);
    }

    public RealmQuery<E> in(String fieldName, Boolean[] values) {
        return anyOf(fieldName, values, Case.SENSITIVE);
    }

    public RealmQuery<E> in(String fieldName, Byte[] values) {
        return anyOf(fieldName, values, Case.SENSITIVE);
    }

    public RealmQuery<E> in(String fieldName, Short[] values) {
        return anyOf(fieldName, values, Case.SENSITIVE);
    }

    public RealmQuery<E> in(String fieldName, Date[] values) {
        return anyOf(fieldName, values, Case.SENSITIVE);
    }

    public RealmQuery<E> beginGroup() {
        Group group = new Group();
        add(group);
        groups.push(group);
        return this;
    }

    public RealmQuery<E> endGroup() {
        realm.check();
        if (groups.size() == 1) {
            throw new UnsupportedOperationException("endGroup() without a matching beginGroup().");
        }
        groups.pop();
        return this;
    }

    public RealmQuery<E> and() {
        realm.check();
        return this;
    }

    public RealmQuery<E> or() {
        realm.check();
        groups.peek().branches.add(new ArrayList<>());
        return this;
    }

    @SuppressWarnings("unchecked")
    public RealmResults<E> findAll() {
        realm.check();
        if (groups.size() != 1) {
            throw new UnsupportedOperationException("Missing endGroup() for a beginGroup().");
        }
        List<E> found = new ArrayList<>();
        for (DynamicRealm.Row row : table.rows) {
            if (groups.peek().test(row)) {
                found.add((E) new DynamicRealmObject(realm, row));
            }
        }
        return new RealmResults<>(realm, table, found);
    }

    public E findFirst() {
        RealmResults<E> all = findAll();
        return all.isEmpty() ? null : all.get(0);
    }

    private static final class Group implements Predicate<DynamicRealm.Row> {
        final List<List<Predicate<DynamicRealm.Row>>> branches = new ArrayList<>();

        Group() {
            branches.add(new ArrayList<>());
        }

        @Override
        public boolean test(DynamicRealm.Row row) {
            boolean any = false;
            for (List<Predicate<DynamicRealm.Row>> branch : branches) {
                if (!branch.isEmpty()) {
                    any = true;
                    if (branch.stream().allMatch(c -> c.test(row))) {
                        return true;
                    }
                }
            }
            return !any;
        }
    }

    private RealmQuery<E> add(Predicate<DynamicRealm.Row> condition) {
        realm.check();
        List<List<Predicate<DynamicRealm.Row>>> branches = groups.peek().branches;
        branches.get(branches.size() - 1).add(condition);
        return this;
    }

    private static boolean same(Object have, Object want, boolean ignoreCase) {
        if (have == null || want == null) {
            return have == want;
        }
        return ignoreCase ? ((String) have).equalsIgnoreCase((String) want) : have.equals(want);
    }

    private RealmQuery<E> eq(String fieldName, Class<?> type, Object value, Case casing, boolean not) {
        table.checkType(fieldName, type);
        Object want = RealmObjectSchema.norm(value);
        boolean ignoreCase = casing == Case.INSENSITIVE;
        return add(row -> not != same(row.values.get(fieldName), want, ignoreCase));
    }

    @SuppressWarnings("unchecked")
    private RealmQuery<E> cmp(String fieldName, Class<?> type, Object value, IntPredicate accept) {
        table.checkType(fieldName, type);
        if (value == null) {
            throw new IllegalArgumentException("Non-null value required for field '" + fieldName + "'.");
        }
        Object want = RealmObjectSchema.norm(value);
        return add(row -> {
            Comparable<Object> have = (Comparable<Object>) row.values.get(fieldName);
            return have != null && accept.test(have.compareTo(want));
        });
    }

    private RealmQuery<E> text(String fieldName, String value, Case casing, BiPredicate<String, String> match) {
        table.checkType(fieldName, String.class);
        if (value == null) {
            throw new IllegalArgumentException("Non-null value required for field '" + fieldName + "'.");
        }
        boolean ignoreCase = casing == Case.INSENSITIVE;
        String want = ignoreCase ? value.toLowerCase(Locale.ROOT) : value;
        return add(row -> {
            String have = (String) row.values.get(fieldName);
            return have != null && match.test(ignoreCase ? have.toLowerCase(Locale.ROOT) : have, want);
        });
    }

    private RealmQuery<E> anyOf(String fieldName, Object[] values, Case casing) {
        table.checkType(fieldName, values.getClass().getComponentType());
        List<Object> wants = new ArrayList<>();
        for (Object value : values) {
            wants.add(RealmObjectSchema.norm(value));
        }
        boolean ignoreCase = casing == Case.INSENSITIVE;
        return add(row -> wants.stream().anyMatch(want -> same(row.values.get(fieldName), want, ignoreCase)));
    }
}
