/*
 * Exercises RealmController directly, without the app's screens. Each test gets a fresh realm:
 * setUp defines Item with six fields (id as string key, qty integer, price double, weight float,
 * ok boolean, when date) and inserts records a, b and C. Every operation reports through a
 * callback, so call and rows wait on a CompletableFuture and return plain text: null or "error: …"
 * from call, JSON records or the error from rows. ids joins the answered ids in order, so "aC"
 * means a, then C.
 */
package com.weldero.mobile.android.appControllers;

import static org.junit.Assert.assertEquals;

import io.realm.DynamicRealmObject;
import io.realm.RealmList;
import io.realm.RealmResults;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** The rules AWRealm rests on: conditions per field type, groups and or, sort, value conversions, errors. */
@RunWith(RobolectricTestRunner.class)
public class RealmControllerTest {
    private RealmController realm;

    @Before
    public void setUp() throws Exception {
        // The random name gives each test a realm of its own, so records inserted or removed in
        // one test never show in another.
        realm = new RealmController("t" + UUID.randomUUID());
        call(r -> realm.createRealmObject("Item", r));
        // org.json reads these texts with single quotes and unquoted names leniently.
        call(r -> realm.addFields("Item", new JSONArray("[{name:'id',type:'string',key:true},{name:'qty',type:'integer'},"
                + "{name:'price',type:'double'},{name:'weight',type:'float'},{name:'ok',type:'boolean'},{name:'when',type:'date'}]"), r));
        // C is upper case so the string conditions can show case is not matched: equalTo 'c',
        // beginsWith 'B' and in ['A','c'] still find their records.
        for (String item : new String[]{
                "{id:'a',qty:1,price:2,weight:1.5,ok:true,when:'2024-01-01T10:00:00.000Z'}",
                "{id:'b',qty:5,price:2.5,weight:3,ok:false,when:'2024-02-01T10:00:00.000Z'}",
                "{id:'C',qty:9,price:10,weight:0.25,ok:true,when:'2024-03-01T10:00:00.000Z'}"}) {
            // Results here are not checked; a failed insert would show only as a missing id in
            // later assertions.
            call(r -> realm.insert("Item", new JSONObject(item), r));
        }
    }

    /**
     * Lets a test pass a lambda that starts an operation with the result callback it is given.
     */
    interface Call { void run(RealmController.RealmQueryResult result) throws Exception; }

    /** Runs a call and returns null on success or the error message. */
    private static String call(Call call) throws Exception {
        CompletableFuture<String> done = new CompletableFuture<>();
        call.run(new RealmController.RealmQueryResult() {
            public void success() { done.complete(null); }
            public void error(String error) { done.complete("error: " + error); }
        });
        // Throws TimeoutException if neither callback fires within ten seconds, instead of leaving
        // the test hanging.
        return done.get(10, TimeUnit.SECONDS);
    }

    /** The records a select answers (JSON text), or the error. */
    private String rows(String query, String sort) throws Exception {
        CompletableFuture<String> done = new CompletableFuture<>();
        realm.select("Item", new JSONArray(query), sort == null ? null : new JSONObject(sort), new RealmController.RealmSelectQueryResult() {
            public void success(RealmResults<DynamicRealmObject> result) {
                RealmList<DynamicRealmObject> list = new RealmList<>();
                list.addAll(result);
                done.complete(realm.realmListToJSON(list, "Item", false).toString());
            }
            public void error(String error) { done.complete("error: " + error); }
        });
        return done.get(10, TimeUnit.SECONDS);
    }

    /** The ids of the records a select answers, in order. */
    private String ids(String query, String sort) throws Exception {
        String rows = rows(query, sort);
        // Error text passes through unchanged, so a test can compare it with the expected message.
        if (rows.startsWith("error")) {
            return rows;
        }
        StringBuilder ids = new StringBuilder();
        JSONArray array = new JSONArray(rows);
        for (int i = 0; i < array.length(); i++) {
            ids.append(array.getJSONObject(i).getString("id"));
        }
        return ids.toString();
    }

    @Test
    public void conditionsPerFieldType() throws Exception {
        // Traced against qty 1, 5, 9, price 2, 2.5, 10 and weight 1.5, 3, 0.25: a price other than
        // 2.5 leaves a and C, and weight above 1 leaves a and b.
        assertEquals("b", ids("[{type:'equalTo',field:'qty',value:5}]", null));
        assertEquals("aC", ids("[{type:'notEqualTo',field:'price',value:2.5}]", null));
        assertEquals("ab", ids("[{type:'greaterThan',field:'weight',value:1}]", null));
        assertEquals("ab", ids("[{type:'lessThanOrEqualTo',field:'price',value:2.5}]", null));
        assertEquals("aC", ids("[{type:'equalTo',field:'ok',value:true}]", null));
        // between includes both ends: qty 1 to 5 takes a (1) and b (5).
        assertEquals("ab", ids("[{type:'between',field:'qty',value:1,value2:5}]", null));
        assertEquals("bC", ids("[{type:'greaterThanOrEqualTo',field:'when',value:'2024-02-01T10:00:00.000Z'}]", null));
        assertEquals("aC", ids("[{type:'in',field:'qty',value:[1,9]}]", null));
        assertEquals("C", ids("[{type:'equalTo',field:'id',value:'c'}]", null));
        assertEquals("b", ids("[{type:'beginsWith',field:'id',value:'B'}]", null));
        assertEquals("aC", ids("[{type:'in',field:'id',value:['A','c']}]", null));
        // Jan 1 10:00 and Feb 1 10:00 fall inside the range and Mar 1 does not, giving a and b.
        assertEquals("ab", ids("[{type:'between',field:'when',value:'2024-01-01T00:00:00.000Z',value2:'2024-02-02T00:00:00.000Z'}]", null));
        assertEquals("ab", ids("[{type:'notEqualTo',field:'weight',value:0.25}]", null));
        // like with a plain 'c' matches no id.
        assertEquals("", ids("[{type:'like',field:'id',value:'c'}]", null));
        // a date is answered in the form a condition takes
        String when = new JSONArray(rows("[{type:'equalTo',field:'id',value:'b'}]", null)).getJSONObject(0).getString("when");
        // The when text read back from record b finds b again through equalTo, so dates come out
        // in a form that conditions accept.
        assertEquals("b", ids("[{type:'equalTo',field:'when',value:'" + when + "'}]", null));
    }

    @Test
    public void linksFindTheirRecordsByAnIntegerField() throws Exception {
        call(r -> realm.addFields("Item", new JSONArray("[{name:'parent',type:'object',relationship:'Item'},"
                + "{name:'kids',type:'list',relationship:'Item'}]"), r));
        // Each link is given as {object, field, value}. parent takes the Item with qty 5, which is
        // b, and kids take those with qty 1 or 9, which are a and C.
        call(r -> realm.insert("Item", new JSONObject("{id:'d',qty:2,parent:{object:'Item',field:'qty',value:5},"
                + "kids:{object:'Item',field:'qty',value:[1,9]}}"), r));
        JSONObject added = new JSONArray(rows("[{type:'equalTo',field:'id',value:'d'}]", null)).getJSONObject(0);
        JSONArray kids = added.getJSONArray("kids");
        assertEquals("b aC", added.getJSONObject("parent").get("id") + " " + kids.getJSONObject(0).get("id")
                + kids.getJSONObject(1).get("id"));
    }

    /**
     * A nested array is a group, and {type:'or'} joins its neighbours by or; conditions side by
     * side are joined by and. In the first query ok leaves a and C, the group keeps both (a by qty
     * 1, C by price 10), and qty descending puts C before a.
     */
    @Test
    public void groupsOrAndSort() throws Exception {
        // ok AND (qty < 2 OR price > 5), sorted by qty descending
        assertEquals("Ca", ids("[{type:'equalTo',field:'ok',value:true},[{type:'lessThan',field:'qty',value:2},"
                + "{type:'or'},{type:'greaterThan',field:'price',value:5}]]", "{field:'qty',sort:'desc'}"));
        // No record has qty 2, so the two sides together take all three records; by weight
        // ascending that is C (0.25), a (1.5), b (3).
        assertEquals("Cab", ids("[{type:'lessThan',field:'qty',value:2},{type:'or'},{type:'greaterThan',field:'qty',value:2}]",
                "{field:'weight',sort:'asc'}"));
    }

    @Test
    public void insertUpdateRemove() throws Exception {
        // no key given: one is generated; numbers of any JSON kind are converted by the field's type
        assertEquals(null, call(r -> realm.insert("Item", new JSONObject("{qty:4,price:1,weight:2,ok:false}"), r)));
        // Integer JSON numbers are stored in the double and float fields; the record added above
        // is the one with qty 4.
        assertEquals(null, call(r -> realm.update("Item", new JSONObject("{price:3,weight:7,ok:true}"),
                new JSONArray("[{type:'equalTo',field:'qty',value:4}]"), r)));
        JSONObject added = new JSONArray(rows("[{type:'equalTo',field:'qty',value:4}]", null)).getJSONObject(0);
        assertEquals(36, added.getString("id").length());
        assertEquals("3 7 true", added.get("price") + " " + added.get("weight") + " " + added.get("ok"));

        // A qty above 3 takes b (5), C (9) and the added record (4), which leaves only a.
        assertEquals(null, call(r -> realm.remove("Item", new JSONArray("[{type:'greaterThan',field:'qty',value:3}]"), r)));
        assertEquals("a", ids("[]", null));
        assertEquals(null, call(r -> realm.removeAll("Item", r)));
        // An empty table answers with no records rather than an error, so ids gives "".
        assertEquals("", ids("[]", null));
    }

    @Test
    public void longFieldKeepsItsValue() throws Exception {
        call(r -> realm.addField("Item", new JSONObject("{name:'stamp',type:'long'}"), r));
        // a JSON number or its text
        call(r -> realm.insert("Item", new JSONObject("{id:'d',stamp:4102444800000}"), r));
        call(r -> realm.update("Item", new JSONObject("{stamp:'4102444800001'}"),
                new JSONArray("[{type:'equalTo',field:'id',value:'a'}]"), r));
        JSONArray all = new JSONArray(rows("[]", null));
        // With no condition and no sort, records come back here in insertion order, so index 0 is
        // a and index 3 is d; both values lie beyond the int range and come back exact.
        assertEquals("4102444800001 4102444800000", all.getJSONObject(0).get("stamp") + " " + all.getJSONObject(3).get("stamp"));
    }

    @Test
    public void errorsAnswerWithTheMessage() throws Exception {
        // Four failures are checked: a duplicate key, an unknown schema, a field the schema lacks,
        // and non-numeric text for an integer field, whose message is Java's NumberFormatException
        // text for "x".
        assertEquals("error: Primary key value already exists: a .", call(r -> realm.insert("Item", new JSONObject("{id:'a'}"), r)));
        assertEquals("error: Scheme is null", call(r -> realm.insert("Nothing", new JSONObject("{}"), r)));
        assertEquals("error: Field name doesn't exist on object 'Item': size",
                ids("[{type:'equalTo',field:'size',value:1}]", null));
        assertEquals("error: For input string: \"x\"", ids("[{type:'equalTo',field:'qty',value:'x'}]", null));
    }
}
