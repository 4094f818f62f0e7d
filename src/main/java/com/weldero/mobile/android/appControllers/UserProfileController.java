/*
 * Fetches the signed-in user's profile from the server's "/v3/admin/auth" endpoint with an
 * asynchronous GET and reports the outcome to one registered callback. requestUserProfile stores
 * the callback and starts an HttpRequestTask whose completion feeds handleUserProfileResponse,
 * which routes by response code to JSON parsing into a UserDataModel or to an error. mCallback
 * must be set before a response is handled. isDifferentUsername separately compares a stored
 * username with a loaded profile's.
 */
package com.weldero.mobile.android.appControllers;

import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.HttpRequestResult;
import com.weldero.mobile.android.HttpRequestTask;
import com.weldero.mobile.android.StringUtil;
import com.weldero.mobile.android.models.UserDataModel;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

public class UserProfileController {
    private static final String TAG = UserProfileController.class.getSimpleName();
    private HttpRequestTask mHttpRequestTask = null;
    /**
     * Replaced by each requestUserProfile or setCallback call, so only the latest caller receives
     * results.
     */
    private UserProfileControllerCallback mCallback = null;
    private ServerController mServerController = new ServerController();

    //************************************************************************************

    public String getUserProfileUrl(){
        // Built from the server ServerController reports at call time, so it follows any earlier
        // server change.
        String serverAddress = mServerController.getServer();
        return serverAddress + "/v3/admin/auth";
    }
    public void requestUserProfile(String url, UserProfileControllerCallback callback){
        mCallback = callback;
        mHttpRequestTask = new HttpRequestTask();

        // Every outcome, success or failure, reaches the callback through
        // handleUserProfileResponse.
        mHttpRequestTask.setCallback(new HttpRequestTask.HttpRequestCallback() {
            @Override
            public void OnComplete(HttpRequestResult result) {
                handleUserProfileResponse(result);
            }
        });

        //execute to make request on Async thread with callback
        mHttpRequestTask.executeTask(
                url,
                "GET",
                "",
                "",
                "",
                ""
        );
    }

    //************************************************************************************

    public void handleUserProfileResponse(HttpRequestResult requestResult){
        // A negative code means no HTTP status was obtained, so only the error string is
        // available.
        if (requestResult.getResponseCode() >= 0) {
            // in case of a success response code, the result is the json strings containing all the userData for a user
            if (HttpURLConnection.HTTP_OK == requestResult.getResponseCode()) {
                this.onUserProfileSuccess(requestResult.getResponseBody());
            } else if (HttpURLConnection.HTTP_FORBIDDEN == requestResult.getResponseCode()) {
                // A 403 is reported as the fixed string "concurrentSessionError", so callers can
                // tell it apart from other failures.
                this.onUserProfileFailure("concurrentSessionError");
            } else {
                this.onUserProfileFailure(requestResult.getErrorString());
            }
        } else {
            // any error in the request process, we ll use the errorString from the requestResult object
            this.onUserProfileFailure(requestResult.getErrorString());
        }
    }

    //************************************************************************************

    private void onUserProfileSuccess(String userDataJsonString){
        try {
            JSONObject json = new JSONObject(userDataJsonString);
            UserDataModel userModel = new UserDataModel();
            userModel.loadFromJSONObject(json);
            mCallback.onSuccess(userModel);

        } catch (JSONException e) {
            DebugLog.d(TAG,"",e);
            // Malformed JSON in a 200 response becomes an error carrying the parser's message, so
            // the caller gets onSuccess or onError, not neither.
            this.onUserProfileFailure(e.getLocalizedMessage());
        }
    }

    private void onUserProfileFailure(String errorString){
        mCallback.onError(errorString);
    }

    //************************************************************************************

    public boolean isDifferentUsername(String prevUsername, UserDataModel userModel){
        //compare the previous user name with the new one (which may carry a domain)
        boolean different = false;
        // Not different when the new name is null, the previous one is null, empty or a null
        // value, or both match exactly.
        if (userModel.userName != null && !StringUtil.isNullEmptyOrNullValue(prevUsername) && !prevUsername.equals(userModel.userName)) {
            different = true;

            //the new name may carry extra segments separated by "@", compare against the first one
            String[] nameSegs = userModel.userName.split("@");
            // A name of only "@" splits into zero segments, since split drops trailing empty
            // strings, so different stays true. Example: "user1" against "USER1@corp" matches
            // segment "USER1" ignoring case, giving false.
            if (nameSegs.length > 0) {
                different = !prevUsername.equalsIgnoreCase(nameSegs[0]);
            }

            //with three segments, also compare against the first two
            if (different && nameSegs.length == 3) {
                // Example: "user1@corp" against "user1@corp@tenant" fails the first-segment test
                // but matches "user1@corp", giving false.
                different = !(nameSegs[0] + "@" + nameSegs[1]).equalsIgnoreCase(prevUsername);
            }
        }
        return different;
    }

    //************************************************************************************

    public void setCallback(UserProfileControllerCallback callback){
        mCallback = callback;
    }

    //************************************************************************************

    public interface UserProfileControllerCallback{
        void onSuccess(UserDataModel userModel);
        void onError(String errorString);
    }


}
