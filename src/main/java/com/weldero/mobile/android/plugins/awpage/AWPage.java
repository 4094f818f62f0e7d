/*
 * Lets the web layer load pages, open and close modal webviews and play video. execute matches an
 * action name and, for every action except video, posts work to the UI thread that reads the
 * arguments and calls the hosting activity. The host is either the main AppViewActivity or a
 * ModalAppWebviewActivity. Loading and opening pages need the main activity, while setting the
 * modal action button and closing the modal need the modal one. The wrong host gets an error
 * through the callback. JSON errors raised inside the queued work are logged and sent back as
 * errors. The video action runs directly and starts a separate activity.
 */
package com.weldero.mobile.android.plugins.awpage;

import android.app.Activity;
import android.content.Intent;

import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.Html5Video;
import com.weldero.mobile.android.activities.ModalAppWebviewActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AWPage extends CordovaPlugin {
    private static final String TAG = AWPage.class.getSimpleName();

    /**
     * Every matched action returns true even when it later reports an error, because its checks
     * run inside the queued work. Only unmatched actions return false.
     */
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        final Activity activity = cordova.getActivity();

        if("setPageUrl".equals(action)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String urlToLoad;
                        // Only an empty argument array is refused here; an explicit null first
                        // element passes this check.
                        if(args.length() == 0) {
                            callbackContext.error("No URL provided");
                        } else {
                            urlToLoad = args.getString(0);
                            // The class is compared exactly, so any activity other than
                            // ModalAppWebviewActivity itself is cast to AppViewActivity.
                            if(!activity.getClass().equals(ModalAppWebviewActivity.class)) {
                                AppViewActivity appViewActivity = (AppViewActivity)activity;
                                appViewActivity.setPageUrl(urlToLoad);
                                callbackContext.success();
                            } else {
                                callbackContext.error(action + " can only be used in main app view");
                            }
                        }
                    } catch (JSONException e) {
                        // Any JSONException from reading the arguments is logged with the action
                        // name, then its message goes back to JavaScript.
                        DebugLog.d(TAG, action, e);
                        callbackContext.error(e.getLocalizedMessage());
                    }
                }
            });

            return true;
        } else if("showModalExternalWebView".equals(action)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Both URL and title are required, although the error message names only
                        // the URL.
                        if(args.length() < 2) {
                            callbackContext.error("No URL provided");
                        } else {
                            String url = args.getString(0);
                            String title = args.getString(1);
                            String rightButtonTitle = null;
                            // The optional third argument; rightButtonTitle stays null when it is
                            // absent.
                            if(args.length() > 2) {
                                rightButtonTitle = args.getString(2);
                            }
                            JSONObject headers = null;

                            // The optional fourth argument is an options object, and only its
                            // headers object is used.
                            if(args.length() > 3) {
                                try {
                                    JSONObject options = args.getJSONObject(3);
                                    if (options.getJSONObject("headers") != null) {
                                        headers = options.getJSONObject("headers");
                                    }
                                } catch (JSONException e) {
                                    DebugLog.d(TAG, e.getLocalizedMessage());
                                } catch (Exception e) {
                                    DebugLog.d(TAG, e.getLocalizedMessage());
                                }
                            }

                            if(!activity.getClass().equals(ModalAppWebviewActivity.class)) {
                                AppViewActivity appViewActivity = (AppViewActivity)activity;
                                appViewActivity.showModalExternalWebview(url, title, rightButtonTitle, headers);
                            } else {
                                callbackContext.error(action + " can only be used in main app view");
                            }
                        }
                    } catch (JSONException e) {
                        DebugLog.d(TAG, action, e);
                        callbackContext.error(e.getLocalizedMessage());
                    }
                }
            });

            return true;
        } else if("showModalAppWebView".equals(action)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The same argument rules as showModalExternalWebView, but a fourth
                        // argument is ignored and no headers are passed.
                        if(args.length() < 2) {
                            callbackContext.error("No URL provided");
                        } else {
                            String url = args.getString(0);
                            String title = args.getString(1);
                            String rightButtonTitle = null;
                            if(args.length() > 2) {
                                rightButtonTitle = args.getString(2);
                            }

                            if(!activity.getClass().equals(ModalAppWebviewActivity.class)) {
                                AppViewActivity appViewActivity = (AppViewActivity)activity;
                                appViewActivity.showModalAppWebView(url, title, rightButtonTitle);
                            } else {
                                callbackContext.error(action + " can only be used in main app view");
                            }
                        }
                    } catch (JSONException e) {
                        DebugLog.d(TAG, action, e);
                        callbackContext.error(e.getLocalizedMessage());
                    }
                }
            });

            return true;
        } else if("setModalAppWebViewActionCallback".equals(action)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The title defaults to an empty string when no argument is given.
                        String title = "";
                        if(args.length() > 0) {
                            title = args.getString(0);
                        }

                        // The check is reversed here: only the modal activity can set its action
                        // button. It receives the callback context, so answering is left to it.
                        if(activity.getClass().equals(ModalAppWebviewActivity.class)) {
                            ModalAppWebviewActivity modalAppWebviewActivity = (ModalAppWebviewActivity) activity;
                            modalAppWebviewActivity.setActionButton(title, callbackContext);
                        } else {
                            callbackContext.error(action + " can only be used in main app view");
                        }
                    } catch (JSONException e) {
                        DebugLog.d(TAG, action, e);
                        callbackContext.error(e.getLocalizedMessage());
                    }
                }
            });

            return true;
        } else if("closeModalAppWebView".equals(action)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Like the action above, this works only inside the modal activity. Success is
                    // sent after closeActivity returns.
                    if(activity.getClass().equals(ModalAppWebviewActivity.class)) {
                        ModalAppWebviewActivity modalAppWebviewActivity = (ModalAppWebviewActivity) activity;
                        modalAppWebviewActivity.closeActivity();
                        callbackContext.success();
                    } else {
                        callbackContext.error(action + " can only be used in main app view");
                    }
                }
            });

            return true;
        } else if("video".equals(action)) {
            // Runs on the calling thread rather than being posted to the UI thread. The URL
            // reaches Html5Video as the "url" extra.
            if(args.length() < 1) {
                callbackContext.error("No URL provided");
            } else {
                String url = args.getString(0);

                Intent intent = new Intent(activity, Html5Video.class);
                intent.putExtra("url", url);
                // Started on the activity itself with request code 0, so any result is delivered
                // to that activity. Success is sent as soon as the launch call returns.
                activity.startActivityForResult(intent, 0);
                callbackContext.success();
            }
            return true;
        }

        // Reached for unknown actions.
        return false;
    }
}
