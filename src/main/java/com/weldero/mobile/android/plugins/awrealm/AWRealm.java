/*
 * Routes each Cordova action string for the Realm plugin to the matching AWRealmImpl method.
 * execute looks up the Action constant whose name equals the string and calls it with the current
 * activity, the arguments and the callback. The called method posts its work and answers the
 * callback later. A fresh AWRealmImpl is made for each call, so no state carries over between
 * actions.
 */
package com.weldero.mobile.android.plugins.awrealm;

import android.util.Log;

import com.weldero.mobile.android.activities.AppViewActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;

public class AWRealm extends CordovaPlugin {
    private static final String TAG = "AWRealm";

    @Override
    public boolean execute(final String action, final CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        // The cast requires the hosting activity to be an AppViewActivity; any other activity
        // throws ClassCastException here.
        AppViewActivity activity = (AppViewActivity) this.cordova.getActivity();
        try {
            // valueOf matches the exact constant name, so "remove_all" reaches removeAll, while
            // "removeAll" or "Insert" fails and returns false.
            Action.valueOf(action).action(activity, args, callbackContext);
            return true;
        } catch (IllegalArgumentException e) {
            Log.d(TAG, e.getLocalizedMessage());
            //  If Action.valueOf(action) throws exception then it means action (string) is not in enum
            return false;
        }
    }

    private enum Action {
        /**
         * Constant names are the action strings. Each constant holds an unbound method reference
         * whose first parameter is the AWRealmImpl receiver.
         */
        start_realm(AWRealmImpl::startRealm),
        get_all_object_names(AWRealmImpl::getAllObjectNames),
        object_exists(AWRealmImpl::objectExists),
        create_object(AWRealmImpl::createRealmObject),
        add_field(AWRealmImpl::addField),
        add_fields(AWRealmImpl::addFields),
        describe_object(AWRealmImpl::describeObject),
        object_has_field(AWRealmImpl::objectHasField),
        get_field_type(AWRealmImpl::getFieldType),
        insert(AWRealmImpl::insert),
        remove_all(AWRealmImpl::removeAll),
        remove(AWRealmImpl::remove),
        select(AWRealmImpl::select),
        update(AWRealmImpl::update);

        private final ActionProducer producer;

        Action(ActionProducer actionProducer) {
            this.producer = actionProducer;
        }

        private void action(AppViewActivity activity, CordovaArgs args, CallbackContext callbackContext) {
            // Creates a new receiver on every dispatch.
            producer.action(new AWRealmImpl(), activity, args, callbackContext);
        }

        interface ActionProducer {
            void action(AWRealmImpl awRealmImpl, AppViewActivity activity, CordovaArgs args, CallbackContext callbackContext);
        }
    }
}
