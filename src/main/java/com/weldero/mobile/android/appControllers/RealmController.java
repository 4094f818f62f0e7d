/*
 * Stores and queries records in a Realm database whose classes and fields are defined at run time,
 * taking class definitions, records, lookups and query conditions as JSON and turning them into
 * DynamicRealm schema edits, writes and queries. The methods that touch the database each open
 * their own DynamicRealm through startRealm on the application context and close it before
 * returning or after their callback, so the only state kept between calls is the file name. A
 * class must be created with createRealmObject and given fields with addField or addFields before
 * insert, update or select can use it, since writes look up its schema. insert, select and
 * removeAll post their work to AsyncTask and answer through the callback interfaces; update and
 * remove first run select and then write to the matched rows inside its success callback.
 * realmListToJSON and realmObjectToJSON turn records back into JSON, with dates in the
 * jsonDateFormat pattern.
 */
package com.weldero.mobile.android.appControllers;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;

import io.realm.Case;
import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmFieldType;
import io.realm.RealmList;
import io.realm.RealmObjectSchema;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.RealmSchema;
import io.realm.Sort;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Realm handler class for dynamic objects.
 *
 */
public class RealmController {

    public static final String FIELD_OBJECT_NAME = "name";
    public static final String FIELD_OBJECT_TYPE = "type";
    public static final String FIELD_OBJECT_PRIMARYKEY = "key";
    public static final String FIELD_OBJECT_INDEX = "index";
    /**
     * Key of a field description that names the target class for OBJECT and LIST fields; addField
     * and addFields read it, as in {"name":"tags","type":"list","relationship":"Tag"}.
     */
    public static final String FIELD_OBJECT_RELATIONSHIP = "relationship";

    /**
     * insert and buildQuery compare these strings against RealmFieldType.toString(), so those
     * switches only match a name that equals an enum constant.
     */
    public static final String FIELD_TYPE_STRING = "STRING";
    public static final String FIELD_TYPE_INTEGER = "INTEGER";
    public static final String FIELD_TYPE_BOOLEAN = "BOOLEAN";
    public static final String FIELD_TYPE_SHORT = "SHORT";
    public static final String FIELD_TYPE_LONG = "LONG";
    public static final String FIELD_TYPE_FLOAT = "FLOAT";
    public static final String FIELD_TYPE_DOUBLE = "DOUBLE";
    public static final String FIELD_TYPE_DATE = "DATE";
    public static final String FIELD_TYPE_BYTE = "BYTE";
    public static final String FIELD_TYPE_BINARY = "BINARY";
    /**
     * OBJECT and LIST fields also need a relationship that names a class already in the schema;
     * addFieldWithType adds nothing for them otherwise.
     */
    public static final String FIELD_TYPE_OBJECT = "OBJECT";
    public static final String FIELD_TYPE_LIST = "LIST";

    /**
     * Keys of a field description as read by addField and addFields and as written by
     * describeObject. On input, name and type are required and key and index are optional booleans
     * that default to false, e.g. {"name":"id","type":"long","key":true}; describeObject instead
     * writes key and index as field names.
     */
    public static final String OBJECT_DESCRIPTION_NAME = "name";
    public static final String OBJECT_DESCRIPTION_TYPE = "type";
    public static final String OBJECT_DESCRIPTION_FIELDS = "fields";
    public static final String OBJECT_DESCRIPTION_KEY = "key";
    public static final String OBJECT_DESCRIPTION_INDEX = "index";

    /**
     * Keys of a query condition read by buildQuery, e.g.
     * {"type":"between","field":"age","value":"18","value2":"30"}. QUERY_OBJECT_NAME appears only
     * in the link values handled by getDynamicObject and getDynamicObjects, where it names the
     * class to search.
     */
    public static final String QUERY_OBJECT_NAME = "object";
    public static final String QUERY_TYPE = "type";
    public static final String QUERY_FIELD = "field";
    public static final String QUERY_VALUE = "value";
    public static final String QUERY_VALUE_2 = "value2";

    /**
     * Key of the sort object passed to select, used together with QUERY_FIELD, as in
     * {"field":"name","sort":"desc"}.
     */
    public static final String QUERY_SORT = "sort";

    /**
     * Condition types that buildQuery matches case-insensitively; a type that matches none of
     * them, or whose field type has no case under it, leaves the query unchanged.
     */
    public static final String QUERY_TYPE_GREATER_THAN_OR_EQUAL_TO = "greaterThanOrEqualTo";
    public static final String QUERY_TYPE_GREATER_THAN = "greaterThan";
    public static final String QUERY_TYPE_EQUAL_TO = "equalTo";
    public static final String QUERY_TYPE_NOT_EQUAL_TO = "notEqualTo";
    public static final String QUERY_TYPE_LESS_THAN_OR_EQUAL_TO = "lessThanOrEqualTo";
    public static final String QUERY_TYPE_LESS_THAN = "lessThan";
    public static final String QUERY_TYPE_LIKE = "like";
    public static final String QUERY_TYPE_IN = "in";

    public static final String QUERY_TYPE_BEGINS_WITH = "beginsWith";
    public static final String QUERY_TYPE_ENDS_WITH = "endsWith";
    public static final String QUERY_TYPE_CONTAINS = "contains";

    public static final String QUERY_TYPE_BETWEEN = "between";

    public static final String QUERY_TYPE_BEGIN_GROUP = "beginGroup";
    public static final String QUERY_TYPE_END_GROUP = "endGroup";
    /**
     * Connectors that need no field or value: buildQuery turns them into and() or or() between the
     * conditions around them, and with no connector Realm combines consecutive conditions as AND.
     */
    public static final String QUERY_TYPE_AND = "and";
    public static final String QUERY_TYPE_OR = "or";

    /**
     * Only "desc", in any case, gives descending order; any other value, such as "asc" or "up",
     * sorts ascending.
     */
    public static final String QUERY_SORT_ASC = "asc";
    public static final String QUERY_SORT_DESC = "desc";

    /**
     * Callback for schema changes and writes. For insert, removeAll, update and remove it runs on
     * an AsyncTask worker thread, so UI work done in it has to be posted back to the main thread.
     */
    public interface RealmQueryResult {
        void success();
        void error(String error);
    }

    /**
     * Callback for select. The results belong to a realm that select closes right after success
     * returns, so they must be read, converted or written to inside success.
     */
    public interface RealmSelectQueryResult {
        void success(RealmResults<DynamicRealmObject> result);
        void error(String error);
    }

    private static final String TAG = RealmController.class.getSimpleName();
    /**
     * Appended to the configured name, so a controller built with "cache" opens the file
     * cache.realm.
     */
    private static final String REALM_EXTENSION = ".realm";
    /**
     * Set once by the constructor and only read afterwards.
     */
    private String mRealmName = null;

    /**
     * Constructor.
     * @param realmName Realm file name.
     */
    public RealmController(String realmName) {
        this.setRealmName(realmName);
    }

    /**
     * Start a dynamic realm file.
     * @param context App context.
     * @return Realm object.
     */
    public DynamicRealm startRealm(Context context) {
        // Realm.init has to run before a configuration is built; calling it on every open lets any
        // entry point be the first one used.
        Realm.init(context);
        // Each getInstance call adds one reference to the file for this thread, so every call
        // needs its own closeRealm.
        return DynamicRealm.getInstance(new RealmConfiguration.Builder().name(this.getRealmName() + REALM_EXTENSION).build());
    }

    /**
     * Close a dynamic realm file.
     * @param realm Realm object.
     */
    public void closeRealm(DynamicRealm realm) {
        // Accepts null so callers need no guard of their own.
        if(realm != null) {
            realm.close();
        }
    }

    /**
     * Get current realm file name.
     * @return Realm file name.
     */
    private String getRealmName() {
        return mRealmName;
    }

    /**
     * Set realm file name.
     * @param value Realm file name.
     */
    private void setRealmName(String value) {
        this.mRealmName = value;
    }

    /**
     * Checks if a realm object is valid, not closed.
     * @param realm Realm object.
     * @return True or False, boolean.
     */
    public boolean isRunning(DynamicRealm realm) {
        if (realm == null || realm.isClosed()) {
            return false;
        }
        return true;
    }

    /**
     * Checks if an RealmObject object exists in the realm file.
     * @param object Realm object name.
     * @return True if the RealmObject object exists in realm file, or False if it doesn't.
     */
    public boolean objectExists(String object) {
        // A schema error is logged and reported as false, and the realm is closed on both paths.
        DynamicRealm realm = this.startRealm(AWContainerApp.Application.getApplicationContext());
        try {
            RealmSchema scheme = realm.getSchema();
            boolean exists = scheme.contains(object);
            this.closeRealm(realm);
            return exists;
        } catch(Exception e){
            DebugLog.d(TAG, e.getLocalizedMessage());
        }
        this.closeRealm(realm);
        return false;
    }

    /**
     * Get realm object names.
     * @return JSONArray of objects names.
     */
    public JSONArray getAllObjectNames() {
        // Names come from the schema, so classes that hold no records are listed too; on failure
        // the array built so far is returned, possibly empty.
        JSONArray result = new JSONArray();
        DynamicRealm realm = this.startRealm(AWContainerApp.Application.getApplicationContext());
        try {
            RealmSchema scheme = realm.getSchema();
            Set<RealmObjectSchema> objects = scheme.getAll();
            Iterator<RealmObjectSchema> iterator = objects.iterator();
            while (iterator.hasNext()) {
                result.put(iterator.next().getClassName());
            }
        } catch(Exception e){
            DebugLog.d(TAG, e.getLocalizedMessage());
        } finally {
            this.closeRealm(realm);
        }
        return result;
    }

    /**
     * Create a RealmObject object if it not exists inside realm file.
     * @param object Object name.
     * @param result Response with success or error results.
     */
    public void createRealmObject(String object, RealmQueryResult result) {
        DynamicRealm realm = this.startRealm(AWContainerApp.Application.getApplicationContext());
        try {
            RealmSchema scheme = realm.getSchema();
            // An existing class counts as success with no change, so repeated calls give the same
            // result.
            if(scheme.contains(object)) {
                result.success();
            } else {
                // Schema edits on a DynamicRealm need an open write transaction; create adds a
                // class with no fields and no primary key.
                realm.beginTransaction();
                scheme.create(object);
                realm.commitTransaction();
                result.success();
            }
        } catch(Exception e){
            // Rolls back any partial schema change before the error is passed to the callback.
            realm.cancelTransaction();
            DebugLog.d(TAG, e.getLocalizedMessage());
            result.error(e.getLocalizedMessage());
        } finally {
            this.closeRealm(realm);
        }
    }

    /**
     * Deletes a RealmObject object if it exists inside realm file.
     * @param object Object name.
     * @param result Response with success or error results.
     */
    public void dropRealmObject(String object, RealmQueryResult result) {
        DynamicRealm realm = this.startRealm(AWContainerApp.Application.getApplicationContext());
        try {
            RealmSchema scheme = realm.getSchema();
            // A missing class also reports success, so dropping the same class twice is not an
            // error.
            if(scheme.contains(object)) {
                realm.beginTransaction();
                scheme.remove(object);
                realm.commitTransaction();
                result.success();
            } else {
                result.success();
            }
        } catch(Exception e){
            realm.cancelTransaction();
            DebugLog.d(TAG, e.getLocalizedMessage());
            result.error(e.getLocalizedMessage());
        } finally {
            this.closeRealm(realm);
        }
    }

    /**
     * Deletes all objects from realm file.
     * @return True if succeeded, False if not.
     */
    public boolean deleteAll() {
         // Unlike removeAll, this runs on the caller's thread and reports through its return
         // value; records of every class are removed while the classes and their fields stay in
         // the schema.
         DynamicRealm realm = this.startRealm(AWContainerApp.Application.getApplicationContext());
         try {
             realm.beginTransaction();
             realm.deleteAll();
             realm.commitTransaction();
             this.closeRealm(realm);
             return true;
         } catch(Exception e){
             realm.cancelTransaction();
             DebugLog.d(TAG, e.getLocalizedMessage());
         }
         this.closeRealm(realm);
         return false;
    }

    /**
     * Add Realm object property to an existing RealmObject object.
     * @param object Realm object name.
     * @param field Realm object property.
     * @param result Response with success or error results.
     */
    public void addField(final String object, final JSONObject field, final RealmQueryResult result) {
        DynamicRealm realm = this.startRealm(AWContainerApp.Application.getApplicationContext());
        try {
            realm.beginTransaction();
            // get returns null for an unknown class, which then fails inside addFieldWithType and
            // lands in the catch below, cancelling the transaction and calling error.
            RealmObjectSchema objectSchema = realm.getSchema().get(object);
            // A description without name or type makes getString throw JSONException, which takes
            // the same error path.
            String fieldName = field.getString(OBJECT_DESCRIPTION_NAME);
            String fieldType = field.getString(OBJECT_DESCRIPTION_TYPE);
            boolean isPrimaryKey = false;
            boolean isIndex = false;
            String relationship = null;
            if (field.has(OBJECT_DESCRIPTION_KEY)) {
                isPrimaryKey = field.getBoolean(OBJECT_DESCRIPTION_KEY);
            }
            if (field.has(OBJECT_DESCRIPTION_INDEX)) {
                isIndex = field.getBoolean(OBJECT_DESCRIPTION_INDEX);
            }
            if (field.has(FIELD_OBJECT_RELATIONSHIP)) {
                relationship = field.getString(FIELD_OBJECT_RELATIONSHIP);
            }
            this.addFieldWithType(objectSchema,fieldName,fieldType, isPrimaryKey, isIndex, relationship);
            realm.commitTransaction();
            result.success();
        } catch(Exception e){
            realm.cancelTransaction();
            DebugLog.d(TAG, e.getLocalizedMessage());
            result.error(e.getLocalizedMessage());
        } finally {
            this.closeRealm(realm);
        }
    }

    /**
     * Add multiple Realm object properties to an existing RealmObject object.
     * @param object Realm object name.
     * @param fields Realm object properties.
     * @param result Response with success or error results.
     */
    public void addFields(final String object, final JSONArray fields, final RealmQueryResult result) {
        DynamicRealm realm = this.startRealm(AWContainerApp.Application.getApplicationContext());
        try {
            // All descriptions share one transaction: if the third of five lacks a type, the first
            // two fields are rolled back as well and error is called once.
            realm.beginTransaction();
            RealmObjectSchema objectSchema = realm.getSchema().get(object);
            for (int i = 0; i < fields.length(); i++) {
                JSONObject field = fields.getJSONObject(i);
                String fieldName = field.getString(OBJECT_DESCRIPTION_NAME);
                String fieldType = field.getString(OBJECT_DESCRIPTION_TYPE);
                boolean isPrimaryKey = false;
                boolean isIndex = false;
                String relationship = null;
                if (field.has(OBJECT_DESCRIPTION_KEY)) {
                    isPrimaryKey = field.getBoolean(OBJECT_DESCRIPTION_KEY);
                }
                if (field.has(OBJECT_DESCRIPTION_INDEX)) {
                    isIndex = field.getBoolean(OBJECT_DESCRIPTION_INDEX);
                }
                if (field.has(FIELD_OBJECT_RELATIONSHIP)) {
                    relationship = field.getString(FIELD_OBJECT_RELATIONSHIP);
                }
                this.addFieldWithType(objectSchema,fieldName,fieldType, isPrimaryKey, isIndex, relationship);
            }
         realm.commitTransaction();
         result.success();
        } catch(Exception e){
            realm.cancelTransaction();
            DebugLog.d(TAG, e.getLocalizedMessage());
            result.error(e.getLocalizedMessage());
        } finally {
            this.closeRealm(realm);
        }
    }

    /**
     * Add a Realm object field with type to the an existing realm object.
     * @param objectSchema Realm object schema.
     * @param fieldName Field name.
     * @param fieldType Field type.
     * @param primaryKey Primary key, must be unique and not null.
     * @param index Property index, speeds up selects but slows down inserts and updates.
     * @param relationship Related object.
     */
    private void addFieldWithType(RealmObjectSchema objectSchema, String fieldName, String fieldType, boolean primaryKey, boolean index, String relationship) {
        try {
            // An existing field is left as it is; the type is matched case-insensitively, so
            // "string" and "String" both add a String field, and an unknown type adds nothing
            // without any report.
            if (!objectSchema.hasField(fieldName)) {
                if (fieldType.equalsIgnoreCase(FIELD_TYPE_STRING)) {
                    // Boxed classes such as String and Integer make the new fields nullable in
                    // Realm.
                    objectSchema.addField(fieldName, String.class);
                }
                if (fieldType.equalsIgnoreCase(FIELD_TYPE_INTEGER)) {
                    objectSchema.addField(fieldName, Integer.class);
                }
                if (fieldType.equalsIgnoreCase(FIELD_TYPE_BOOLEAN)) {
                    objectSchema.addField(fieldName, Boolean.class);
                }
                if (fieldType.equalsIgnoreCase(FIELD_TYPE_SHORT)) {
                    objectSchema.addField(fieldName, Short.class);
                }
                if (fieldType.equalsIgnoreCase(FIELD_TYPE_LONG)) {
                    objectSchema.addField(fieldName, Long.class);
                }
                if (fieldType.equalsIgnoreCase(FIELD_TYPE_FLOAT)) {
                    objectSchema.addField(fieldName, Float.class);
                }
                if (fieldType.equalsIgnoreCase(FIELD_TYPE_DOUBLE)) {
                    objectSchema.addField(fieldName, Double.class);
                }
                if (fieldType.equalsIgnoreCase(FIELD_TYPE_DATE)) {
                    objectSchema.addField(fieldName, Date.class);
                }
                if (fieldType.equalsIgnoreCase(FIELD_TYPE_BYTE)) {
                    objectSchema.addField(fieldName, Byte.class);
                }
                if (fieldType.equalsIgnoreCase(FIELD_TYPE_BINARY)) {
                    objectSchema.addField(fieldName, byte[].class);
                }
                if (fieldType.equalsIgnoreCase(FIELD_TYPE_OBJECT)) {
                    // The field is added only when relationship names a class already in the
                    // schema; otherwise nothing is added and the caller still sees success.
                    RealmObjectSchema relationSchema = this.getRealmObjectSchema(relationship);
                    if (relationSchema != null && relationship != null) {
                        objectSchema.addRealmObjectField(fieldName, relationSchema);
                    }
                }
                if (fieldType.equalsIgnoreCase(FIELD_TYPE_LIST)) {
                    RealmObjectSchema relationSchema = this.getRealmObjectSchema(relationship);
                    if (relationSchema != null && relationship != null) {
                        objectSchema.addRealmListField(fieldName, relationSchema);
                    }
                }
            }
        } catch(IllegalArgumentException e) {
            DebugLog.d(TAG, e.getLocalizedMessage());
        }
        // The key and index steps run even when the field already existed, so they can be applied
        // to an earlier field. A primary key is added only while the class has none, so a request
        // for a second key is ignored.
        if (primaryKey) {
            if(!objectSchema.hasPrimaryKey()) {
                objectSchema.addPrimaryKey(fieldName);
            }
        }
        if (index) {
            // The hasIndex check keeps a repeated index request from adding the index twice.
            if(!objectSchema.hasIndex(fieldName)) {
                objectSchema.addIndex(fieldName);
            }
        }
    }

    /**
     * Get realm object schema.
     * @param objectName Schema name.
     * @return Realm object schema, or null.
     */
    private RealmObjectSchema getRealmObjectSchema(String objectName) {
        // Looks the class up through its own realm instance and returns null when objectName is
        // not in the schema.
        DynamicRealm realm = this.startRealm(AWContainerApp.Application.getApplicationContext());
        if (realm.getSchema().contains(objectName)) {
            RealmObjectSchema objectSchema = realm.getSchema().get(objectName);
            this.closeRealm(realm);
            return objectSchema;
        }
        this.closeRealm(realm);
        return null;
    }

    /**
     * Get a Realm object properties and field types.
     * @param objectName Realm object name.
     * @return JSONObject of realm object properties.
     */
    public JSONObject describeObject(String objectName) {
        // Builds output such as {"name":"Tag","key":"id","fields":[{"name":"id","type":INTEGER}]},
        // where each type holds the field's RealmFieldType and key and index hold field names.
        JSONObject description = new JSONObject();
        DynamicRealm realm = this.startRealm(AWContainerApp.Application.getApplicationContext());
        try {
            // An unknown class gives a null schema; the resulting exception is logged and an empty
            // description is returned.
            RealmObjectSchema realmObjectSchema = realm.getSchema().get(objectName);
            description.put(OBJECT_DESCRIPTION_NAME, realmObjectSchema.getClassName());
            if (realmObjectSchema.hasPrimaryKey()) {
                description.put(OBJECT_DESCRIPTION_KEY, realmObjectSchema.getPrimaryKey());
            }
            JSONArray fields = new JSONArray();
            if (realmObjectSchema.getFieldNames() != null) {
                for (String fieldName : realmObjectSchema.getFieldNames()) {
                    JSONObject field = new JSONObject();
                    field.put(OBJECT_DESCRIPTION_NAME, fieldName)
                            .put(OBJECT_DESCRIPTION_TYPE, realmObjectSchema.getFieldType(fieldName));
                    if (realmObjectSchema.hasIndex(fieldName)) {
                        description.put(OBJECT_DESCRIPTION_INDEX, fieldName);
                    }
                    fields.put(field);
                }
            }
            description.put(OBJECT_DESCRIPTION_FIELDS, fields);
        } catch( Exception e) {
            DebugLog.d(TAG, e.getLocalizedMessage());
        } finally {
            this.closeRealm(realm);
        }
        return description;
    }

    /**
     * Check if an object has a specific field.
     * @param objectName Realm object name.
     * @param fieldName Field name.
     * @return True if the object contains the field, or false if not.
     */
    public boolean objectHasField(String objectName, String fieldName) {
        DynamicRealm realm = this.startRealm(AWContainerApp.Application.getApplicationContext());
        RealmObjectSchema realmObjectSchema = null;
        // False covers an unknown class, an unknown field and any lookup error.
        boolean contains = false;
        try {
            realmObjectSchema = realm.getSchema().get(objectName);
            if (realmObjectSchema != null && realmObjectSchema.hasField(fieldName)) {
                contains = true;
            }
        } catch( Exception e) {
            DebugLog.d(TAG, e.getLocalizedMessage());
        } finally {
            this.closeRealm(realm);
        }
        return contains;
    }

    /**
     * Get field type from a specific object.
     * @param objectName Realm object name.
     * @param fieldName Field name.
     * @return Field type as string.
     */
    public String getFieldType(String objectName, String fieldName) {
        DynamicRealm realm = this.startRealm(AWContainerApp.Application.getApplicationContext());
        RealmObjectSchema realmObjectSchema = null;
        // The result is the RealmFieldType name, such as "STRING", which lines up with the
        // FIELD_TYPE_* constants; an unknown class or a failed lookup leaves the empty string.
        String fieldType = "";
        try {
            realmObjectSchema = realm.getSchema().get(objectName);
            if (realmObjectSchema != null) {
                fieldType = realmObjectSchema.getFieldType(fieldName).toString();
            }
        } catch( Exception e) {
            DebugLog.d(TAG, e.getLocalizedMessage());
        } finally {
            this.closeRealm(realm);
        }
        return fieldType;
    }

    /**
     * Insert new recrod for a specific object.
     * @param objectName Object name.
     * @param properties Field values of the record.
     * @param result Response with success or error results.
     */
    public void insert(final String objectName, final JSONObject properties, final RealmQueryResult result) {
        // The work runs on AsyncTask's default executor, so the realm is opened and closed on that
        // worker thread and the callback runs there too.
        AsyncTask.execute(() -> {
            DynamicRealm realm = this.startRealm(AWContainerApp.Application.getApplicationContext());
            try {
                realm.beginTransaction();
                DynamicRealmObject dynamicRealmObject = null;
                RealmObjectSchema realmObjectSchema = realm.getSchema().get(objectName);
                // A class that was never created gets an error message instead of an exception.
                if (realmObjectSchema == null) {
                    realm.cancelTransaction();
                    result.error("Scheme is null");
                } else {
                    Object primaryKeyValue = null;
                    if (realmObjectSchema.hasPrimaryKey()) {
                        String primaryKeyFieldName = realmObjectSchema.getPrimaryKey();
                        if(properties.has(primaryKeyFieldName)) {
                            try {
                                // A supplied key is passed on as org.json parsed it, so a JSON 5
                                // arrives as an Integer and "5" as a String.
                                primaryKeyValue = properties.get(primaryKeyFieldName);
                            } catch(JSONException e) {
                                DebugLog.e(TAG, e.getLocalizedMessage());
                            }
                        } else {
                            // No key supplied: generate one matching the key field type
                            String keyType = realmObjectSchema.getFieldType(primaryKeyFieldName).toString();
                            // INTEGER keeps the low 32 bits of the random UUID's upper half, LONG
                            // keeps all 64 of those bits, and any other key type gets a UUID
                            // string.
                            switch (keyType) {
                                case FIELD_TYPE_STRING:
                                    primaryKeyValue = UUID.randomUUID().toString();
                                    break;
                                case FIELD_TYPE_INTEGER:
                                    primaryKeyValue = (int) UUID.randomUUID().getMostSignificantBits();
                                    break;
                                case FIELD_TYPE_LONG:
                                    primaryKeyValue = UUID.randomUUID().getMostSignificantBits();
                                    break;
                                default:
                                    primaryKeyValue = UUID.randomUUID().toString();
                            }
                        }
                    }
                    // An object of a class with a primary key must receive its key when it is
                    // created, so createObject(name) is used only when no key value was found.
                    if (primaryKeyValue == null) {
                        dynamicRealmObject = realm.createObject(objectName);
                    } else {
                        dynamicRealmObject = realm.createObject(objectName, primaryKeyValue);
                    }
                    // Every property goes through setObjectValue, the key field included; errors
                    // raised inside its switch are logged there and the field keeps its previous
                    // value, so such errors do not cancel the insert.
                    Iterator<String> keys = properties.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        this.setObjectValue(realm, realmObjectSchema, dynamicRealmObject,key,properties.get(key));
                    }
                    realm.commitTransaction();
                    result.success();
                }
            } catch(Exception e) {
                // Any other failure, including one from createObject, rolls back the whole record
                // before error is called.
                realm.cancelTransaction();
                result.error(e.getLocalizedMessage());
                DebugLog.d(TAG, e.getLocalizedMessage());
            } finally {
                this.closeRealm(realm);
            }
        });
    }

    /**
     * Set a value to a Realm object by field and field value.
     * @param realm Realm object.
     * @param realmObjectSchema Realm object schema.
     * @param dynamicRealmObject Object to update.
     * @param key Field name.
     * @param value Field value.
     */
    private void setObjectValue(DynamicRealm realm, RealmObjectSchema realmObjectSchema, DynamicRealmObject dynamicRealmObject, final String key, Object value) {
        // Converts one JSON value to the field's stored type and writes it; the field type comes
        // from the schema, not from the JSON value.
        RealmFieldType type = realmObjectSchema.getFieldType(key);
        try {
            // Only the listed field types are written; others fall through to default and are left
            // as they are.
            switch (type) {
                case STRING:
                    // toString turns any value into text, so the number 12 is stored as "12".
                    dynamicRealmObject.setString(key, value.toString());
                    break;
                case INTEGER:
                    // Accepts either a numeric string or any number. For example, "42" is stored
                    // as 42.
                    if (value.getClass() == String.class) {
                        dynamicRealmObject.setLong(key, Long.parseLong(value.toString()));
                    } else {
                        dynamicRealmObject.setLong(key, ((Number) value).longValue());
                    }
                    break;
                case BOOLEAN:
                    // Only a value that org.json already parsed as a Boolean passes this cast; the
                    // string "true" throws ClassCastException, which is only logged.
                    dynamicRealmObject.setBoolean(key, (Boolean)value);
                    break;
                case FLOAT:
                    // Strings are parsed and other values are treated as numbers, so both "2.5"
                    // and 2.5 are stored as 2.5f.
                    if (value.getClass() == String.class) {
                        dynamicRealmObject.setFloat(key, Float.parseFloat(value.toString()));
                    } else {
                        dynamicRealmObject.setFloat(key, ((Number) value).floatValue());
                    }
                    break;
                case DOUBLE:
                    if (value.getClass() == String.class) {
                        dynamicRealmObject.setDouble(key, Double.parseDouble(value.toString()));
                    } else {
                        dynamicRealmObject.setDouble(key, ((Number) value).doubleValue());
                    }
                    break;
                case DATE:
                    // Text must match jsonDateFormat; a parse failure is logged and the field
                    // keeps its value.
                    dynamicRealmObject.setDate(key, this.jsonDateFormat().parse(value.toString()));
                    break;
                case BINARY:
                    // Text is stored as its bytes in the platform default charset, and
                    // realmObjectToJSON turns those bytes back into a String.
                    dynamicRealmObject.setBlob(key, value.toString().getBytes());
                    break;
                case OBJECT:
                    // The value is a lookup, not a nested record:
                    // {"object":"Tag","field":"id","value":"7"} links the first Tag whose id is 7.
                    dynamicRealmObject.setObject(key, this.getDynamicObject(realm,(JSONObject) value));
                    break;
                case LIST:
                    // The whole list is replaced by every match of the lookup that
                    // getDynamicObjects runs.
                    dynamicRealmObject.setList(key, this.getDynamicObjects(realm,(JSONObject) value));
                    break;
                default:
                    break;
            }
        } catch(Exception e){
            DebugLog.d(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Get a Realm object by object properties.
     * @param realm Realm object.
     * @param objectProperties Object properties.
     */
    private DynamicRealmObject getDynamicObject(DynamicRealm realm, JSONObject objectProperties) throws StringParameterException, JSONException {
        String object = objectProperties.getString(QUERY_OBJECT_NAME);
        String field = objectProperties.getString(QUERY_FIELD);
        // The value is read as a string even when the JSON holds a number, so 7 and "7" look up
        // the same record.
        String value = objectProperties.getString(QUERY_VALUE);
        RealmQuery<DynamicRealmObject> query = realm.where(object);
        // The value is read as a string: an integer field compares it as a number, any other field
        // as a string.
        if (realm.getSchema().get(object).getFieldType(field) == RealmFieldType.INTEGER) {
            // When nothing matches, findFirst returns null and setObject then clears the link;
            // text such as "seven" on an INTEGER field throws NumberFormatException, which
            // setObjectValue logs.
            return query.equalTo(field, Long.valueOf(value)).findFirst();
        }
        return query.equalTo(field, value).findFirst();
    }

    /**
     * Get Realm objects by values from lists.
     * @param realm Realm object.
     * @param objectProperties Object properties.
     */
    private RealmList<DynamicRealmObject> getDynamicObjects(DynamicRealm realm, JSONObject objectProperties) throws StringParameterException, JSONException {
        // Example: {"object":"Tag","field":"id","value":[1,2]} on an INTEGER field runs in(id,
        // {1L, 2L}), while "value":"1" runs equalTo(id, 1L).
        RealmList<DynamicRealmObject> dynamicObjects = new RealmList<DynamicRealmObject>();
        String object = objectProperties.getString(QUERY_OBJECT_NAME);
        String field = objectProperties.getString(QUERY_FIELD);
        RealmQuery<DynamicRealmObject> query = realm.where(object);
        // An integer field compares the values as numbers, any other field as strings.
        boolean isInteger = realm.getSchema().get(object).getFieldType(field) == RealmFieldType.INTEGER;
        // A JSON array value selects with "in". Any other value selects with equalTo.
        if(objectProperties.get(QUERY_VALUE).getClass().equals(JSONArray.class)) {
            JSONArray values = objectProperties.getJSONArray(QUERY_VALUE);
            // Array elements are read as strings before the "in" query.
            String[] array = new String[values.length()];
            Long[] numbers = new Long[values.length()];
            for (int i = 0; i < values.length(); i++) {
                array[i] = values.getString(i);
                if (isInteger) {
                    numbers[i] = Long.valueOf(array[i]);
                }
            }
            if (isInteger) {
                query.in(field, numbers);
            } else {
                query.in(field,array);
            }
        } else if (isInteger) {
            query.equalTo(field, Long.valueOf(objectProperties.getString(QUERY_VALUE)));
        } else {
            query.equalTo(field, objectProperties.getString(QUERY_VALUE));
        }
        // Matches are copied into a new unmanaged RealmList, which setList then uses to replace
        // the field's contents.
        dynamicObjects.addAll(query.findAll());
        return dynamicObjects;
    }

    /**
     * Update records by query results.
     * @param objectName Realm object name.
     * @param properties Object properties.
     * @param query Query to select the records.
     * @param result Response with success or error results.
     */
    public void update(final String objectName, final JSONObject properties, final JSONArray query, final RealmQueryResult result) {
        // Selection runs on select's worker thread, and the writes happen in its success callback
        // while select's realm is still open.
        this.select(objectName, query, null, new RealmSelectQueryResult() {
            @Override
            public void success(RealmResults<DynamicRealmObject> selectedResult) {
                if (selectedResult == null) {
                    result.success();
                } else {
                    DynamicRealm realm = RealmController.this.startRealm(AWContainerApp.Application.getApplicationContext());
                    try {
                        RealmObjectSchema realmObjectSchema = realm.getSchema().get(objectName);
                        if (realmObjectSchema == null) {
                            result.error("Schema is null");
                        } else {
                            realm.beginTransaction();
                            // Every matched record receives every property: updating {"done":true}
                            // over three matches sets done on all three.
                            for (int i = 0; i < selectedResult.size(); i++) {
                                DynamicRealmObject dynamicRealmObject = selectedResult.get(i);
                                Iterator<String> keys = properties.keys();
                                while (keys.hasNext()) {
                                    String key = keys.next();
                                    RealmController.this.setObjectValue(realm, realmObjectSchema, dynamicRealmObject, key, properties.get(key));
                                }
                            }
                            realm.commitTransaction();
                            result.success();
                        }
                    } catch(Exception e){
                        // A failure rolls back changes to all matched records, not only the one
                        // being written.
                        realm.cancelTransaction();
                        DebugLog.d(TAG, e.getLocalizedMessage());
                        result.error(e.getLocalizedMessage());
                    } finally {
                        RealmController.this.closeRealm(realm);
                    }
                }
            }
            @Override
            public void error(String error) {
                result.error(error);
            }
        });
    }

    /**
     * Delete all records.
     * @param objectName Object name.
     * @param result Response with success or error results.
     */
    public void removeAll(final String objectName, final RealmQueryResult result) {
        // Deletes every record of one class and keeps its schema; unlike deleteAll it runs on a
        // worker thread and reports through the callback.
        AsyncTask.execute(() -> {
            DynamicRealm realm = this.startRealm(AWContainerApp.Application.getApplicationContext());
            try {
                realm.beginTransaction();
                realm.delete(objectName);
                realm.commitTransaction();
                result.success();
            } catch (Exception e) {
                realm.cancelTransaction();
                DebugLog.d(TAG, e.getLocalizedMessage());
                result.error(e.getLocalizedMessage());
            } finally {
                this.closeRealm(realm);
            }
        });

    }

    /**
     * Delete records by query.
     * @param objectName Realm object name.
     * @param query Query to select the records.
     * @param result Response with success or error results.
     */
    public void remove(String objectName, final JSONArray query, final RealmQueryResult result) {
        // Deletion happens in select's success callback, before select closes its realm, and
        // removes exactly the rows select matched.
        this.select(objectName, query, null, new RealmSelectQueryResult() {
            @Override
            public void success(RealmResults<DynamicRealmObject> selectedResult) {
                DynamicRealm realm = RealmController.this.startRealm(AWContainerApp.Application.getApplicationContext());
                try {
                    realm.beginTransaction();
                    // An empty match deletes nothing and still reports success.
                    selectedResult.deleteAllFromRealm();
                    realm.commitTransaction();
                    result.success();
                } catch(Exception e){
                    realm.cancelTransaction();
                    DebugLog.d(TAG, e.getLocalizedMessage());
                    result.error(e.getLocalizedMessage());
                } finally {
                    RealmController.this.closeRealm(realm);
                }
            }
            @Override
            public void error(String error) {
                result.error(error);
            }
        });
    }

    /**
     * Select records, with multiple query parameters.
     * @param objectName Realm object name.
     * @param query Array of query parameters and conditions.
     * @param sort Sort results by property.
     * @param result Response with success or error results.
     */
    public void select(final String objectName, final JSONArray query, final JSONObject sort, final RealmSelectQueryResult result) {
        // query holds conditions and nested arrays of conditions:
        // [{"type":"equalTo","field":"a","value":"1"},{"type":"or"},[x,{"type":"and"},y]] becomes
        // a == 1 OR (x AND y). A null query throws on query.length(), and the error callback runs.
        AsyncTask.execute(() -> {
            DynamicRealm realm = this.startRealm(AWContainerApp.Application.getApplicationContext());
            RealmResults<DynamicRealmObject> realmResults = null;
            try {
                // buildQuery needs the schema to choose a typed comparison from each field's type.
                RealmObjectSchema realmObjectSchema = realm.getSchema().get(objectName);
                RealmQuery<DynamicRealmObject> realmQuery = realm.where(objectName);
                for (int index = 0; index < query.length(); index++) {
                    // Items that are neither a JSONObject nor a JSONArray are skipped.
                    Class queryArrayClass = query.get(index).getClass();
                    if (queryArrayClass.equals(JSONObject.class)) {
                        JSONObject conditionObject = query.getJSONObject(index);
                        realmQuery = this.buildQuery(realmQuery, conditionObject, realmObjectSchema);
                    } else if (queryArrayClass.equals(JSONArray.class)) {
                        // A nested array is a grouped set of conditions
                        JSONArray conditions = query.getJSONArray(index);
                        for (int i = 0; i < conditions.length(); i++) {
                            if (conditions.get(i).getClass().equals(JSONObject.class)) {
                                // beginGroup is opened before the nested array's first item and
                                // endGroup is closed after its last, so the parentheses wrap the
                                // whole array.
                                if (i == 0) {
                                    realmQuery = realmQuery.beginGroup();
                                }
                                realmQuery = this.buildQuery(realmQuery, conditions.getJSONObject(i), realmObjectSchema);
                                if (i == conditions.length() - 1) {
                                    realmQuery = realmQuery.endGroup();
                                }
                            }
                        }
                    }
                }
                // Sorting is applied to the found results, not to the query.
                realmResults = realmQuery.findAll();
                if (sort != null) {
                    Sort sortOrder;
                    // A sort object without "sort" or "field" makes getString throw, and the error
                    // callback runs instead of success.
                    if (QUERY_SORT_DESC.equalsIgnoreCase(sort.getString(QUERY_SORT))) {
                        sortOrder = Sort.DESCENDING;
                    } else {
                        sortOrder = Sort.ASCENDING;
                    }
                    realmResults = realmResults.sort(sort.getString(QUERY_FIELD), sortOrder);
                }
                result.success(realmResults);
                // The realm is closed only after success returns, which is why results are usable
                // only during the callback.
                this.closeRealm(realm);
            } catch(Exception e){
                // Any bad condition, such as "4.2" on an INTEGER field, ends up here; no partial
                // results are delivered.
                DebugLog.d(TAG, e.getLocalizedMessage());
                this.closeRealm(realm);
                result.error(e.getLocalizedMessage());
            }
        });
    }

    /**
     * Build a realm query.
     * @param realmQuery Base query.
     * @param queryProperties Object properties to search.
     * @param realmObjectSchema Realm object schema.
     * @return RealmQuery
     */
    private RealmQuery<DynamicRealmObject> buildQuery(RealmQuery<DynamicRealmObject> realmQuery, JSONObject queryProperties, RealmObjectSchema realmObjectSchema)  throws JSONException, ParseException  {
        // Reads type plus the optional field, value and value2 as strings; comparisons need both
        // field and value, while and and or need only type.
        String type = queryProperties.getString(QUERY_TYPE);
        String field = null;
        if (queryProperties.has(QUERY_FIELD)) {
            field = queryProperties.getString(QUERY_FIELD);
        }
        String value = null;
        if (queryProperties.has(QUERY_VALUE)) {
            value = queryProperties.getString(QUERY_VALUE);
        }
        String value2 = null;
        if (queryProperties.has(QUERY_VALUE_2)) {
            value2 = queryProperties.getString(QUERY_VALUE_2);
        }
        if (field != null && value != null) {
            // getFieldType throws for a field the class lacks, and the exception fails the whole
            // select.
            String fieldType = realmObjectSchema.getFieldType(field).toString();
            if (QUERY_TYPE_EQUAL_TO.equalsIgnoreCase(type)) {
                switch (fieldType) {
                    case FIELD_TYPE_STRING:
                        // String equality ignores case, so "ABC" matches "abc".
                        return realmQuery.equalTo(field, value.toString(), Case.INSENSITIVE);
                    case FIELD_TYPE_INTEGER:
                        // Numeric values are parsed from their string form, so 42 and "42" in the
                        // JSON behave the same, while "4.2" on an INTEGER field throws
                        // NumberFormatException.
                        return realmQuery.equalTo(field, Integer.valueOf(value));
                    case FIELD_TYPE_LONG:
                        return realmQuery.equalTo(field, Long.valueOf(value));
                    case FIELD_TYPE_DOUBLE:
                        return realmQuery.equalTo(field, Double.valueOf(value));
                    case FIELD_TYPE_FLOAT:
                        return realmQuery.equalTo(field, Float.valueOf(value));
                    case FIELD_TYPE_BOOLEAN:
                        return realmQuery.equalTo(field, Boolean.valueOf(value));
                    case FIELD_TYPE_DATE:
                        return realmQuery.equalTo(field, this.jsonDateFormat().parse(value.toString()));
                }
            }
            if (QUERY_TYPE_NOT_EQUAL_TO.equalsIgnoreCase(type)) {
                switch (fieldType) {
                    case FIELD_TYPE_STRING:
                        return realmQuery.notEqualTo(field, value.toString(), Case.INSENSITIVE);
                    case FIELD_TYPE_INTEGER:
                        return realmQuery.notEqualTo(field, Integer.valueOf(value));
                    case FIELD_TYPE_LONG:
                        return realmQuery.notEqualTo(field, Long.valueOf(value));
                    case FIELD_TYPE_DOUBLE:
                        return realmQuery.notEqualTo(field, Double.valueOf(value));
                    case FIELD_TYPE_FLOAT:
                        return realmQuery.notEqualTo(field, Float.valueOf(value));
                    case FIELD_TYPE_BOOLEAN:
                        return realmQuery.notEqualTo(field, Boolean.valueOf(value));
                    case FIELD_TYPE_DATE:
                        return realmQuery.notEqualTo(field, this.jsonDateFormat().parse(value.toString()));
                }
            }
            // Range comparisons have no STRING or BOOLEAN case; such a condition leaves the query
            // unchanged.
            if (QUERY_TYPE_GREATER_THAN.equalsIgnoreCase(type)) {
                switch (fieldType) {
                    case FIELD_TYPE_INTEGER:
                        return realmQuery.greaterThan(field, Integer.parseInt(value));
                    case FIELD_TYPE_LONG:
                        return realmQuery.greaterThan(field, Long.parseLong(value));
                    case FIELD_TYPE_DOUBLE:
                        return realmQuery.greaterThan(field, Double.parseDouble(value));
                    case FIELD_TYPE_FLOAT:
                        return realmQuery.greaterThan(field, Float.parseFloat(value));
                    case FIELD_TYPE_DATE:
                        return realmQuery.greaterThan(field, this.jsonDateFormat().parse(value.toString()));
                }
            }
            if (QUERY_TYPE_GREATER_THAN_OR_EQUAL_TO.equalsIgnoreCase(type)) {
                switch (fieldType) {
                    case FIELD_TYPE_INTEGER:
                        return realmQuery.greaterThanOrEqualTo(field, Integer.parseInt(value));
                    case FIELD_TYPE_LONG:
                        return realmQuery.greaterThanOrEqualTo(field, Long.parseLong(value));
                    case FIELD_TYPE_DOUBLE:
                        return realmQuery.greaterThanOrEqualTo(field, Double.parseDouble(value));
                    case FIELD_TYPE_FLOAT:
                        return realmQuery.greaterThanOrEqualTo(field, Float.parseFloat(value));
                    case FIELD_TYPE_DATE:
                        return realmQuery.greaterThanOrEqualTo(field, this.jsonDateFormat().parse(value.toString()));
                }
            }
            if (QUERY_TYPE_LESS_THAN.equalsIgnoreCase(type)) {
                switch (fieldType) {
                    case FIELD_TYPE_INTEGER:
                        return realmQuery.lessThan(field, Integer.parseInt(value));
                    case FIELD_TYPE_LONG:
                        return realmQuery.lessThan(field, Long.parseLong(value));
                    case FIELD_TYPE_DOUBLE:
                        return realmQuery.lessThan(field, Double.parseDouble(value));
                    case FIELD_TYPE_FLOAT:
                        return realmQuery.lessThan(field, Float.parseFloat(value));
                    case FIELD_TYPE_DATE:
                        return realmQuery.lessThan(field, this.jsonDateFormat().parse(value.toString()));
                }
            }
            if (QUERY_TYPE_LESS_THAN_OR_EQUAL_TO.equalsIgnoreCase(type)) {
                switch (fieldType) {
                    case FIELD_TYPE_INTEGER:
                        return realmQuery.lessThanOrEqualTo(field, Integer.parseInt(value));
                    case FIELD_TYPE_DATE:
                        return realmQuery.lessThanOrEqualTo(field, this.jsonDateFormat().parse(value.toString()));
                    case FIELD_TYPE_LONG:
                        return realmQuery.lessThanOrEqualTo(field, Long.parseLong(value));
                    case FIELD_TYPE_FLOAT:
                        return realmQuery.lessThanOrEqualTo(field, Float.parseFloat(value));
                    case FIELD_TYPE_DOUBLE:
                        return realmQuery.lessThanOrEqualTo(field, Double.parseDouble(value));
                }
            }
            if (QUERY_TYPE_LIKE.equalsIgnoreCase(type)) {
                // like runs for any field type with Realm's wildcards, ? for one character and *
                // for any run, and unlike the other string tests it keeps the default case
                // handling.
                return realmQuery.like(field, value.toString());
            }
            if (QUERY_TYPE_IN.equalsIgnoreCase(type)) {
                // For in, value must be a JSON array, and a plain value makes getJSONArray throw;
                // ["a","B"] on a STRING field matches "A" and "b" too, since that case ignores
                // case.
                JSONArray array = queryProperties.getJSONArray(QUERY_VALUE);
                switch (fieldType) {
                    case FIELD_TYPE_STRING:
                        String[] stringValues = new String[array.length()];
                        for (int i = 0; i < array.length(); i++) {
                            stringValues[i] = array.getString(i);
                        }
                        return realmQuery.in(field, stringValues, Case.INSENSITIVE);
                    case FIELD_TYPE_INTEGER:
                        Integer[] intValues = new Integer[array.length()];
                        for (int i = 0; i < array.length(); i++) {
                            intValues[i] = array.getInt(i);
                        }
                        return realmQuery.in(field, intValues);
                    case FIELD_TYPE_LONG:
                        Long[] longValues = new Long[array.length()];
                        for (int i = 0; i < array.length(); i++) {
                            longValues[i] = Long.parseLong(array.getString(i));
                        }
                        return realmQuery.in(field, longValues);
                    case FIELD_TYPE_DOUBLE:
                        Double[] doubleValues = new Double[array.length()];
                        for (int i = 0; i < array.length(); i++) {
                            doubleValues[i] = Double.parseDouble(array.getString(i));
                        }
                        return realmQuery.in(field, doubleValues);
                    case FIELD_TYPE_FLOAT:
                        Float[] floatValues = new Float[array.length()];
                        for (int i = 0; i < array.length(); i++) {
                            floatValues[i] = Float.parseFloat(array.getString(i));
                        }
                        return realmQuery.in(field, floatValues);
                    case FIELD_TYPE_BOOLEAN:
                        Boolean[] booleanValues = new Boolean[array.length()];
                        for (int i = 0; i < array.length(); i++) {
                            booleanValues[i] = array.getBoolean(i);
                        }
                        return realmQuery.in(field, booleanValues);
                    case FIELD_TYPE_BYTE:
                        Byte[] byteValues = new Byte[array.length()];
                        for (int i = 0; i < array.length(); i++) {
                            byteValues[i] = (Byte) array.get(i);
                        }
                        return realmQuery.in(field, byteValues);
                    case FIELD_TYPE_SHORT:
                        Short[] smallIntValues = new Short[array.length()];
                        for (int i = 0; i < array.length(); i++) {
                            smallIntValues[i] = Short.parseShort(array.getString(i));
                        }
                        return realmQuery.in(field, smallIntValues);
                    case FIELD_TYPE_DATE:
                        Date[] dateValues = new Date[array.length()];
                        for (int i = 0; i < array.length(); i++) {
                            dateValues[i] = this.jsonDateFormat().parse(array.getString(i));
                        }
                        return realmQuery.in(field, dateValues);
                }
            }
            if (QUERY_TYPE_BEGINS_WITH.equalsIgnoreCase(type)) {
                // beginsWith, endsWith and contains ignore case, so "Wel" begins "welder".
                return realmQuery.beginsWith(field, value.toString(), Case.INSENSITIVE);
            }
            if (QUERY_TYPE_ENDS_WITH.equalsIgnoreCase(type)) {
                return realmQuery.endsWith(field, value.toString(), Case.INSENSITIVE);
            }
            if (QUERY_TYPE_CONTAINS.equalsIgnoreCase(type)) {
                return realmQuery.contains(field, value.toString(), Case.INSENSITIVE);
            }
            // between also needs value2; its bounds are parsed like the other ranges, so "10" and
            // "20" on an INTEGER field give between(field, 10, 20).
            if (value2 != null && QUERY_TYPE_BETWEEN.equalsIgnoreCase(type)) {
                switch (fieldType) {
                    case FIELD_TYPE_INTEGER:
                        return realmQuery.between(field, Integer.parseInt(value), Integer.parseInt(value2));
                    case FIELD_TYPE_LONG:
                        return realmQuery.between(field, Long.parseLong(value), Long.parseLong(value2));
                    case FIELD_TYPE_DOUBLE:
                        return realmQuery.between(field, Double.parseDouble(value), Double.parseDouble(value2));
                    case FIELD_TYPE_FLOAT:
                        return realmQuery.between(field, Float.parseFloat(value), Float.parseFloat(value2));
                    case FIELD_TYPE_DATE:
                        return realmQuery.between(field, this.jsonDateFormat().parse(value.toString()), this.jsonDateFormat().parse(value2.toString()));
                }
            }
        }
        // Reached when the comparisons above matched nothing, so and and or still work if a field
        // or value is also present.
        if (QUERY_TYPE_AND.equalsIgnoreCase(type)) {
            return realmQuery.and();
        }
        if (QUERY_TYPE_OR.equalsIgnoreCase(type)) {
            return realmQuery.or();
        }
        // Any unmatched condition returns the query unchanged and so drops out without an error.
        return realmQuery;
    }

    /**
     * Convert a Realm Result List to Json Array.
     * @param result Realm List result set
     * @param objectName Realm object name.
     * @param isForeignObject Checks is the parent object is a foreign list, to don't break a loop.
     * @return JSONObjects Array
     */
    public JSONArray realmListToJSON(final RealmList result, final String objectName, Boolean isForeignObject) {
        // Opens its own realm to read the schema; an unknown objectName gives an empty array
        // without reading the list.
        JSONArray listNode = new JSONArray();
        DynamicRealm realm = this.startRealm(AWContainerApp.Application.getApplicationContext());
        RealmSchema realmSchema = realm.getSchema();
        RealmObjectSchema realmObjectSchema = realmSchema.get(objectName);
        if (realmObjectSchema == null) {
            this.closeRealm(realm);
            return listNode;
        }
        // Each element is cast to DynamicRealmObject and rendered with objectName's schema, and
        // isForeignObject is handed on so links below this level are not followed.
        for (int index = 0; index < result.size(); index++) {
            DynamicRealmObject dynamicRealmObject = (DynamicRealmObject) result.get(index);
            JSONObject objectNode = this.realmObjectToJSON(dynamicRealmObject, realmObjectSchema, realmSchema, isForeignObject);
            listNode.put(objectNode);
        }
        this.closeRealm(realm);
        return listNode;
    }

    /**
     * Convert a Realm object result to Json Object.
     * @param dynamicRealmObject Realm Object result.
     * @param objectSchema Schema to describe object properties and fields.
     * @param realmSchema Schema for the Realm database.
     * @param isForeignObject Checks is the parent object is a foreign list, to don't break a loop.
     * @return JSONObject
     */
    private JSONObject realmObjectToJSON(DynamicRealmObject dynamicRealmObject, RealmObjectSchema objectSchema, RealmSchema realmSchema, Boolean isForeignObject) {
        JSONObject objectNode = new JSONObject();
        // Output fields follow the schema, so each field whose type has a case below appears even
        // when its value is empty.
        for (String realmObjectFieldName : objectSchema.getFieldNames()) {
            try {
                RealmFieldType realmFieldType = objectSchema.getFieldType(realmObjectFieldName);
                switch (realmFieldType) {
                    case STRING:
                        objectNode.put(realmObjectFieldName, dynamicRealmObject.getString(realmObjectFieldName));
                        break;
                    case INTEGER:
                        objectNode.put(realmObjectFieldName, dynamicRealmObject.getLong(realmObjectFieldName));
                        break;
                    case BOOLEAN:
                        objectNode.put(realmObjectFieldName, dynamicRealmObject.getBoolean(realmObjectFieldName));
                        break;
                    case FLOAT:
                        objectNode.put(realmObjectFieldName, dynamicRealmObject.getFloat(realmObjectFieldName));
                        break;
                    case DOUBLE:
                        objectNode.put(realmObjectFieldName,dynamicRealmObject.getDouble(realmObjectFieldName));
                        break;
                    case DATE:
                        objectNode.put(realmObjectFieldName, this.jsonDateFormat().format(dynamicRealmObject.getDate(realmObjectFieldName)));
                        break;
                    case BINARY:
                        objectNode.put(realmObjectFieldName, new String(dynamicRealmObject.getBlob(realmObjectFieldName)));
                        break;
                    case OBJECT:
                        // Links are followed one level only: a top-level object expands its OBJECT
                        // and LIST fields with isForeignObject true, and at that level further
                        // links become {} or []; this keeps cycles such as A to B to A from
                        // recursing without end.
                        if (!isForeignObject) {
                            DynamicRealmObject realmObject = dynamicRealmObject.getObject(realmObjectFieldName);
                            // A null link makes getType throw, so the catch below writes JSON null
                            // for the field.
                            objectNode.put(realmObjectFieldName, this.realmObjectToJSON(realmObject, realmSchema.get(realmObject.getType()), realmSchema,true));
                        } else {
                            objectNode.put(realmObjectFieldName, new JSONObject());
                        }
                        break;
                    case LIST:
                        if (!isForeignObject) {
                            RealmList<DynamicRealmObject> realmList = dynamicRealmObject.getList(realmObjectFieldName);
                            if (realmList.size() > 0) {
                                // The element class is taken from the first item; an empty list is
                                // written as [] without a lookup.
                                String realmObjectSubName = realmList.first().getType();
                                objectNode.put(realmObjectFieldName, this.realmListToJSON(dynamicRealmObject.getList(realmObjectFieldName), realmObjectSubName, true));
                            } else {
                                objectNode.put(realmObjectFieldName, new JSONArray());
                            }
                        } else {
                            objectNode.put(realmObjectFieldName, new JSONArray());
                        }
                        break;
                    default:
                        break;
                }
            } catch( Exception e) {
                // A failure on one field, such as formatting a null date, writes JSON null for
                // that field and goes on with the rest.
                try {
                    objectNode.put(realmObjectFieldName, JSONObject.NULL);
                } catch( Exception enx) {
                    DebugLog.d(TAG, enx.getLocalizedMessage());
                }
                DebugLog.d(TAG, e.getLocalizedMessage());
            }
        }
        return objectNode;
    }



    /**
     * Returns a SimpleDateFormat object for to format a Date by ISO 8601.
     * @return SimpleDateFormat
     */
    public SimpleDateFormat jsonDateFormat() {
        // A new instance is returned on every call, because SimpleDateFormat keeps mutable parse
        // state and these methods run on several worker threads.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The XXX letter, which reads and writes offsets such as +02:00 or Z, is used only
            // from API 24 (N).
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
        } else {
            // Older devices use the same pattern without an offset, read and written in the
            // device's default time zone.
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        }
    }
}
