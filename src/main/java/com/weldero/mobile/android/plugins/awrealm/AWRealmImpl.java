/*
 * Carries out the Realm plugin's actions by reading Cordova arguments, calling the activity's
 * RealmController and answering the JavaScript callback. Every method posts a Runnable to the
 * activity's UI thread, so argument parsing, the controller call and the reply all happen there
 * after the dispatching execute has returned. Controller calls that report through
 * RealmQueryResult or RealmSelectQueryResult forward success and error straight to the callback;
 * the others return a value that is sent at once. A JSONException from reading arguments is logged
 * and returned as an error carrying its message.
 */
package com.weldero.mobile.android.plugins.awrealm;

import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.appControllers.RealmController;

import io.realm.DynamicRealmObject;
import io.realm.RealmList;
import io.realm.RealmResults;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AWRealmImpl {
    private static final String TAG = "AWRealmImpl";

    public void startRealm(final AppViewActivity activity, final CordovaArgs args, final CallbackContext callbackContext) {
        //  Run on UI thread
        activity.runOnUiThread(() -> {
            try {
                // Replies success without reading the arguments or touching the controller.
                callbackContext.success();
            } catch (Exception e) {
                DebugLog.d(TAG, e.getLocalizedMessage());
                callbackContext.error(e.getLocalizedMessage());
            }
        });
    }

    /**
     * Takes no arguments and has no try block; whatever the controller returns goes to success as
     * returned.
     */
    public void getAllObjectNames(final AppViewActivity activity, final CordovaArgs args, final CallbackContext callbackContext) {
        //  Run on UI thread
        activity.runOnUiThread(() -> callbackContext.success(activity.getRealmController().getAllObjectNames()));
    }

    public void objectExists(final AppViewActivity activity, final CordovaArgs args, final CallbackContext callbackContext) {
        //  Run on UI Thread
        activity.runOnUiThread(() -> {
            try {
                String objectName = args.getString(0);
                // The controller's answer is wrapped in an OK PluginResult and sent as is.
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, activity
                        .getRealmController().objectExists(objectName)));
            } catch (Exception e) {
                // Unlike most methods here, this catch takes any Exception, so a controller
                // failure also becomes an error reply.
                DebugLog.d(TAG, e.getLocalizedMessage());
                callbackContext.error(e.getLocalizedMessage());
            }
        });
    }

    public void createRealmObject(final AppViewActivity activity, final CordovaArgs args, final CallbackContext callbackContext) {
        //  Run on UI thread
        activity.runOnUiThread(() -> {
            try {
                String objectName = args.getString(0);
                // The outcome reaches JavaScript only through these callbacks, so the reply is
                // sent whenever the controller invokes success or error.
                activity.getRealmController().createRealmObject(objectName, new RealmController.RealmQueryResult() {
                    @Override
                    public void success() {
                        callbackContext.success();
                    }

                    @Override
                    public void error(String result) {
                        callbackContext.error(result);
                    }
                });

            } catch (JSONException e) {
                DebugLog.d(TAG, e.getLocalizedMessage());
                callbackContext.error(e.getLocalizedMessage());
            }
        });
    }

    public void addField(final AppViewActivity activity, final CordovaArgs args, final CallbackContext callbackContext) {
        //  Run on UI thread
        activity.runOnUiThread(() -> {
            try {
                String objectName = args.getString(0);
                // Index 1 must be a JSON object; a missing or non-object value throws
                // JSONException, which is reported as an error before the controller is called.
                JSONObject field = args.getJSONObject(1);
                activity.getRealmController().addField(objectName, field, new RealmController.RealmQueryResult() {
                    @Override
                    public void success() {
                        callbackContext.success();
                    }

                    @Override
                    public void error(String result) {
                        callbackContext.error(result);
                    }
                });
            } catch (JSONException e) {
                DebugLog.d(TAG, e.getLocalizedMessage());
                callbackContext.error(e.getLocalizedMessage());
            }

        });
    }

    public void addFields(final AppViewActivity activity, final CordovaArgs args, final CallbackContext callbackContext) {
        //  Run on UI thread
        activity.runOnUiThread(() -> {
            try {
                String objectName = args.getString(0);
                // Same as addField, but index 1 must be a JSON array, and the whole array goes to
                // the controller in one call.
                JSONArray fields = args.getJSONArray(1);
                activity.getRealmController().addFields(objectName, fields, new RealmController.RealmQueryResult() {
                    @Override
                    public void success() {
                        callbackContext.success();
                    }

                    @Override
                    public void error(String result) {
                        callbackContext.error(result);
                    }
                });
            } catch (JSONException e) {
                DebugLog.d(TAG, e.getLocalizedMessage());
                callbackContext.error(e.getLocalizedMessage());
            }

        });
    }

    public void describeObject(final AppViewActivity activity, final CordovaArgs args, final CallbackContext callbackContext) {
        //  Run on UI thread
        activity.runOnUiThread(() -> {
            try {
                String objectName = args.getString(0);
                // The description comes back directly and is sent as a JSON object; this call uses
                // no RealmQueryResult.
                JSONObject describeObject = activity.getRealmController().describeObject(objectName);

                callbackContext.success(describeObject);
            } catch (JSONException e) {
                DebugLog.d(TAG, e.getLocalizedMessage());
                callbackContext.error(e.getLocalizedMessage());
            }

        });
    }

    public void objectHasField(final AppViewActivity activity, final CordovaArgs args, final CallbackContext callbackContext) {
        //  Run on UI thread
        activity.runOnUiThread(() -> {
            try {
                String objectName = args.getString(0);
                String fieldName = args.getString(1);

                // The answer is wrapped in an OK PluginResult as in objectExists, but here only a
                // JSONException is turned into an error reply.
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, activity
                        .getRealmController().objectHasField(objectName, fieldName)));
            } catch (JSONException e) {
                DebugLog.d(TAG, e.getLocalizedMessage());
                callbackContext.error(e.getLocalizedMessage());
            }

        });
    }

    public void getFieldType(final AppViewActivity activity, final CordovaArgs args, final CallbackContext callbackContext) {
        //  Run on UI thread
        activity.runOnUiThread(() -> {
            try {
                String objectName = args.getString(0);
                String fieldName = args.getString(1);

                String fieldType;
                // The type comes back as a string and is sent with success(String).
                fieldType = activity.getRealmController().getFieldType(objectName, fieldName);

                callbackContext.success(fieldType);
            } catch (JSONException e) {
                DebugLog.d(TAG, e.getLocalizedMessage());
                callbackContext.error(e.getLocalizedMessage());
            }

        });
    }

    public void insert(final AppViewActivity activity, final CordovaArgs args, final CallbackContext callbackContext) {
        //  Run on UI thread
        activity.runOnUiThread(() -> {
            try {
                String objectName = args.getString(0);
                // Index 1 must be a JSON object; it goes to the controller unchanged, together
                // with the object name.
                JSONObject jsonObject = args.getJSONObject(1);

                activity.getRealmController().insert(objectName, jsonObject, new RealmController.RealmQueryResult() {
                    @Override
                    public void success() {
                        callbackContext.success();
                    }

                    @Override
                    public void error(String result) {
                        callbackContext.error(result);
                    }
                });
            } catch (JSONException e) {
                DebugLog.d(TAG, e.getLocalizedMessage());
                callbackContext.error(e.getLocalizedMessage());
            }

        });
    }

    public void remove(final AppViewActivity activity, final CordovaArgs args, final CallbackContext callbackContext) {
        //  Run on UI thread
        activity.runOnUiThread(() -> {
            try {
                String objectName = args.getString(0);
                // Unlike removeAll, which takes only the name, this needs a JSON array at index 1,
                // passed to the controller as the conditions.
                JSONArray jsonArrayConditionObjects = args.getJSONArray(1);

                activity.getRealmController().remove(objectName, jsonArrayConditionObjects, new RealmController.RealmQueryResult() {
                    @Override
                    public void success() {
                        callbackContext.success();
                    }

                    @Override
                    public void error(String result) {
                        callbackContext.error(result);
                    }
                });

            } catch (JSONException e) {
                DebugLog.d(TAG, e.getLocalizedMessage());
                callbackContext.error(e.getLocalizedMessage());
            }

        });
    }

    public void removeAll(final AppViewActivity activity, final CordovaArgs args, final CallbackContext callbackContext) {
        //  Run on UI thread
        activity.runOnUiThread(() -> {
            try {
                String objectName = args.getString(0);

                activity.getRealmController().removeAll(objectName, new RealmController.RealmQueryResult() {
                    @Override
                    public void success() {
                        callbackContext.success();
                    }

                    @Override
                    public void error(String result) {
                        callbackContext.error(result);
                    }
                });
            } catch (JSONException e) {
                DebugLog.d(TAG, e.getLocalizedMessage());
                callbackContext.error(e.getLocalizedMessage());
            }

        });
    }

    public void update(final AppViewActivity activity, final CordovaArgs args, final CallbackContext callbackContext) {
        //  Run on UI thread
        activity.runOnUiThread(() -> {
            try {
                String objectName = args.getString(0);
                // Three arguments are required in this order: the name, a JSON object of
                // parameters and a JSON array of conditions. A wrong type at any index stops the
                // call before the controller is reached.
                JSONObject jsonObjectParams = args.getJSONObject(1);
                JSONArray jsonArrayConditionObjects = args.getJSONArray(2);

                activity.getRealmController().update(objectName, jsonObjectParams,
                        jsonArrayConditionObjects, new RealmController.RealmQueryResult() {
                            @Override
                            public void success() {
                                callbackContext.success();
                            }

                            @Override
                            public void error(String result) {
                                callbackContext.error(result);
                            }
                        });

            } catch (JSONException e) {
                DebugLog.d(TAG, e.getLocalizedMessage());
                callbackContext.error(e.getLocalizedMessage());
            }

        });
    }

    public void select(final AppViewActivity activity, final CordovaArgs args, final CallbackContext callbackContext) {
        //  Run on UI thread
        activity.runOnUiThread(() -> {
            try {
                String objectName = args.getString(0);
                JSONArray selectObjects = args.getJSONArray(1);
                // Only the sort object is optional; a missing or JSON null third argument passes
                // null to the controller.
                JSONObject jsonSortObject = args.isNull(2) ? null : args.getJSONObject(2);

                activity.getRealmController().select(objectName, selectObjects, jsonSortObject,
                        new RealmController.RealmSelectQueryResult() {
                            @Override
                            public void success(RealmResults<DynamicRealmObject> realmObjects) {
                                try {
                                    // The query results are copied into a RealmList, the type
                                    // passed to realmListToJSON.
                                    RealmList<DynamicRealmObject> list = new RealmList<>();
                                    list.addAll(realmObjects);
                                    JSONArray selectedObjects = activity.getRealmController()
                                            .realmListToJSON(list, objectName, false);
                                    callbackContext.success(selectedObjects);
                                } catch (Exception e) {
                                    // This catch covers any exception from copying or converting,
                                    // which the outer JSONException handler would not catch.
                                    DebugLog.d(TAG, e.getLocalizedMessage());
                                    callbackContext.error(e.getLocalizedMessage());
                                }
                            }

                            @Override
                            public void error(String result) {
                                callbackContext.error(result);
                            }
                        });
            } catch (JSONException e) {
                DebugLog.d(TAG, e.getLocalizedMessage());
                callbackContext.error(e.getLocalizedMessage());
            }
        });
    }
}
