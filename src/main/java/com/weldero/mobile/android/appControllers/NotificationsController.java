/*
 * Keeps the app's notification list in step with a local cache file and with the gateway's
 * notifications endpoint, and tells a bound view, per-app listeners and the launcher when entries
 * change. One shared instance reads the cache on a background task, then polls the gateway with
 * the last seen sequence number. A poll response adds entries to the shared notifications data,
 * raises the high-water mark stored in preferences and starts a background save of the cache. A
 * list of sequence numbers in preferences records notifications already delivered by push, so
 * polls and addEvent skip them; each 200 response whose body parses empties that list. A 503 with
 * Retry-After blocks later polls until the given time, and acknowledgements go to a separate
 * endpoint.
 */
package com.weldero.mobile.android.appControllers;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.HttpRequestResult;
import com.weldero.mobile.android.HttpRequestTask;
import com.weldero.mobile.android.models.NotificationDataModel;
import com.weldero.mobile.android.models.NotificationsListDataModel;
import com.weldero.mobile.android.viewControllers.NotificationsViewController;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsController {

    private static final String TAG = NotificationsController.class.getSimpleName();
    public static final String PLUGIN_RESULT_SEQNO = "seqno";
    public static final String PLUGIN_RESULT_MESSAGE = "message";
    public static final String PLUGIN_RESULT_TITLE = "title";
    public static final String PLUGIN_RESULT_BODY = "body";

    public static final String ANONYMOUS_USER_TARGET = "anonymous_user";

    /**
     * JSON field names of the body that postAcknowledgement sends; the client id field is written
     * only when a client id is given.
     */
    public static final String ACKNOWLEDGE_APPNAME = "appName";
    public static final String ACKNOWLEDGE_CLIENT_ID = "clientId";

    /**
     * The bound view, or null when none is bound; every refresh, add or remove call on the view is
     * skipped while it is null.
     */
    private NotificationsViewController         mVC = null;
    /**
     * Highest sequence number seen so far; sent as since= on each poll and stored as LastNotify so
     * the next run resumes from it. It only ever moves upward, through setHighWaterMark.
     */
    private long                                mLastSeqNo = 0;
    /**
     * Answered once when the cache read finishes, then cleared; a second loadNotificationList call
     * during a read replaces it, so only the latest caller is told.
     */
    private NotificationsLoadedCallback         mLocalCallback = null;
    /**
     * Answered once per gateway poll chain in handleListLoadResponse and then cleared; a repeat
     * poll reuses it.
     */
    private NotificationsLoadedCallback         mGatewayCallback = null;
    private boolean                             mListLoading = false;
    private boolean                             mListLoaded = false;
    /**
     * Lets only one CacheSaver run at a time; a save requested while one runs is dropped, not
     * queued.
     */
    private boolean                             mFileIsSaving = false;
    /**
     * One listener per app target; adding a second listener for the same target replaces the
     * first.
     */
    private HashMap<String, AppEventUpdateListener> mAppListeners = null;
    /**
     * Epoch milliseconds before which loadListFromGateway refuses to poll; 0 means no limit.
     */
    private long                                mRetryAfterTimestamp = 0;
    private NewNotificationCallback             mNewNotificationCallback = null;

    /**
     * The poll in flight, if any; a new poll or cancelPendingRequests cancels it.
     */
    HttpRequestTask                             mListReq = null;

    /**
     * volatile so that getInstance's unlocked first check never sees a partly built instance.
     */
    private static volatile NotificationsController mInstance = null;

    private ServerController mServerController;

    /**
     * Reads the stored mark before any poll so since= continues from the previous run; without
     * LastNotify it stays 0 and since=0 is sent.
     */
    private NotificationsController()
    {
        mServerController = new ServerController();

        if (AWContainerApp.mPrefsController.hasPref("LastNotify"))
        {
            mLastSeqNo = AWContainerApp.mPrefsController.getPrefLong("LastNotify", 0);
        }
        mAppListeners = new HashMap<String, AppEventUpdateListener>();
    }

    /**
     * Double-checked locking: the lock is taken only while no instance exists, and the second
     * check inside it stops two threads from each building one.
     */
    public static NotificationsController getInstance()
    {
        if (mInstance == null)
        {
            synchronized (NotificationsController.class)
            {
                if (mInstance == null)
                {
                    mInstance = new NotificationsController();
                }
            }
        }
        return mInstance;
    }


    public void bindToViewController(NotificationsViewController theViewController)
    {
        mVC = theViewController;
    }

    /**
     * Unbinds only when the same view controller is passed, so a view being torn down after a
     * newer one was bound does not unbind the newer one.
     */
    public void releaseViewController(NotificationsViewController theViewController)
    {
        if (mVC != null)
        {
            if (mVC.equals(theViewController))
            {
                mVC = null;
            }
        }
    }

    /**
     * The callback is stored even when a read is already running, so the running read answers it;
     * a read is only started when none is in progress.
     */
    public void loadNotificationList(NotificationsLoadedCallback theCallback)
    {
        mLocalCallback = theCallback;
        if (!mListLoading)
        {
            mListLoading = true;
            loadNotificationsCacheFile();
        }
    }

    public boolean isListLoaded()
    {
        return mListLoaded;
    }

    private void loadNotificationsCacheFile()
    {
        new CacheLoader().executeTask();
    }

    /**
     * Reads the cache file off the main thread; onPostExecute runs on the main thread, so parsing,
     * the callback and the view refresh happen there.
     */
    private class CacheLoader extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... params) {
            return AWContainerApp.mFileManager.getNotificationsFileContents();
        }

        @Override
        protected void onPostExecute(String result) {
            processNotificationsCache(result);
        }

        /**
         * Runs on the shared thread pool instead of AsyncTask's default serial executor, so the
         * read is not queued behind other tasks.
         */
        public void executeTask(String...params)
        {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        }
    }

    /**
     * A null content (no cache read) skips parsing. Entries with a null target or an empty title
     * are not stored, and unlike the gateway path no installed-app check is made. The finally
     * block marks the list loaded and answers the callback even after a JSON error.
     */
    private void processNotificationsCache(String theCacheFileContent)
    {
        try
        {
            if (null != theCacheFileContent)
            {
                JSONArray jsonArray = new JSONArray(theCacheFileContent);
                int arrayLength = jsonArray.length();
                long arrayNewHighSeq = -1;
                for (int i = 0; i < arrayLength; i++)
                {
                    JSONObject data = (JSONObject)jsonArray.get(i);
                    NotificationDataModel dataModel = new NotificationDataModel(data);
                    Long curSeq = dataModel.seqNo;

                    if (curSeq > arrayNewHighSeq)
                    {
                        arrayNewHighSeq = curSeq;
                    }

                    if (dataModel.target != null)
                    {
                        if (dataModel.title.length() > 0)
                            AWContainerApp.mNotificationsData.put(dataModel.seqNo, dataModel);
                    }
                }
            }
        }
        catch (JSONException e)
        {
            DebugLog.d(TAG, "Process notify cache", e);
        }
        finally
        {
            mListLoaded = true;
            mListLoading = false;
            if (mLocalCallback != null)
            {
                mLocalCallback.onComplete();
                mLocalCallback = null;
            }
            if (mVC != null)
            {
                mVC.refreshView();
            }
        }
    }

    public void cancelPendingRequests()
    {
        if (mListReq != null)
        {
            mListReq.cancel(true);
            mListReq = null;
        }
    }

    /**
     * Refusals happen before any request is sent and answer onError at once. For example, after a
     * 503 with "Retry-After: 120" at time T, every call before T+120000 ms gets onError without
     * touching the network. Not being signed in online with a valid session also gives onError.
     */
    public void loadListFromGateway(NotificationsLoadedCallback theCallback)
    {
        if (mListReq != null)
        {
            mListReq.cancel(true);
        }
        // An earlier request is cancelled first, so only the newest poll's response is handled.
        if (!canRetryNow(mRetryAfterTimestamp))
        {
            theCallback.onError();
            return;
        }

        if (AWContainerApp.mSessionController.isSignedInOnline() && AWContainerApp.mSessionController.isSessionValid())
        {
            try
            {
                mGatewayCallback = theCallback;

                String serverAddress = mServerController.getServer();
                String endpoint = "/v3/notifications";
                String clientId = AWContainerApp.mSessionController.getClientId();

                // Builds, for example, server +
                // "/v3/notifications?clientID=abc&since=42&shortPoll=true" when the mark is 42.
                String url = TextUtils.join("", new String[] {
                        serverAddress,
                        endpoint,
                        "?clientID=",
                        clientId,
                        "&since=",
                        Long.toString(mLastSeqNo),
                        "&shortPoll=true"
                });

                mListReq = new HttpRequestTask();
                mListReq.setCallback(new HttpRequestTask.HttpRequestCallback() {
                    @Override
                    public void OnComplete(HttpRequestResult result) {
                        handleListLoadResponse(result);
                    }
                });

                // Arguments are passed as strings in the order executeTask takes them: method,
                // empty body and content type, the session token and "5000".
                final String      connectionType = "GET";
                final String      content = "";
                final String      contentType = "";
                final String      authToken = AWContainerApp.mSessionController.getOtagToken();
                final String      connectTimeout = "5000";
                mListReq.executeTask(url, connectionType, content, contentType, authToken, connectTimeout);
            }
            catch (Exception e)
            {
                DebugLog.d(TAG, "Unable to load app list", e);
            }
        }
        else
        {
            theCallback.onError();
        }
    }

    /**
     * Handles a 200 by merging events, a 503 by reading Retry-After, and anything else by logging.
     * Only a 200 can move the mark, save the cache or start a repeat poll.
     */
    private void handleListLoadResponse(HttpRequestResult theResult)
    {
        boolean pollAgain = false;
        if (HttpURLConnection.HTTP_OK == theResult.getResponseCode())
        {
            // Collects each event that carries mdmActionType, including events later skipped as
            // already delivered by push.
            JSONArray mdmActions = new JSONArray();
            // Starts at -1 so an empty events array leaves the mark unchanged, since
            // setHighWaterMark ignores values not above it.
            long arrayNewHighSeq = -1;
            boolean saveAndCallback = false;
            try
            {
                JSONObject json = new JSONObject(theResult.getResponseBody());
                // The presence of "events", even as an empty array, counts as a full answer: the
                // cache is saved, the view refreshed and no repeat poll is made.
                if (json.has("events"))
                {
                    saveAndCallback = true;

                    JSONArray    events = (JSONArray)json.get("events");
                    for (int i = 0; i < events.length(); i++)
                    {
                        if (events.get(i) != null)
                        {
                            JSONObject event = (JSONObject)events.get(i);
                            NotificationDataModel dataModel = new NotificationDataModel();
                            dataModel.fillFromGatewayJSON(event);

                            // The high sequence counts every event, including ones skipped below,
                            // so the mark moves past notifications already shown through push.
                            Long curSeq = dataModel.seqNo;
                            if (curSeq > arrayNewHighSeq)
                            {
                                arrayNewHighSeq = curSeq;
                            }

                            if(event.has("mdmActionType")){
                                mdmActions.put(event);
                            }

                            if (hasSeqNoBeenProcessed(dataModel.seqNo))
                            {
                                DebugLog.d(TAG, "handleListLoadResponse: Notification with " + dataModel.seqNo + " has already been processed by GCM");
                                continue;
                            }

                            // Only events for an installed target app with a non-empty title are
                            // stored; others still raise the mark.
                            if (dataModel.target != null)
                            {

                                if (AWContainerApp.isInstalled(dataModel.target))
                                {
                                    if (dataModel.title.length() > 0)
                                        AWContainerApp.mNotificationsData.put(dataModel.seqNo, dataModel);
                                }
                            }
                        }
                    }

                    if (mNewNotificationCallback != null) {
                        mNewNotificationCallback.newNotification();
                    }
                }
                else
                {
                    // Without events the gateway may report only maxSeqNo; this lets the mark jump
                    // forward. For example, with the mark at 40 and maxSeqNo 55, pollAgain becomes
                    // true, the mark becomes 55 and a second poll is sent with since=55.
                    if (json.has("maxSeqNo"))
                    {
                        arrayNewHighSeq = json.getLong("maxSeqNo");
                    }
                }

                // Reached only when the body parsed; push-delivered numbers recorded before this
                // poll are dropped, and any added later are checked against the next poll.
                clearGCMSeqNoList();
            }
            catch (JSONException e)
            {
                DebugLog.d(TAG, "Notifications JSON load", e);
            }
            finally
            {
                // Computed before setHighWaterMark on purpose: afterwards arrayNewHighSeq can no
                // longer be above mLastSeqNo and pollAgain would always be false.
                pollAgain = !saveAndCallback && arrayNewHighSeq > mLastSeqNo;
                setHighWaterMark(arrayNewHighSeq);
                // After a JSON error thrown partway through the events, saveAndCallback may
                // already be true, so the events stored so far are still saved and shown.
                if (saveAndCallback)
                {
                    saveNotificationsCacheFile();
                    if (mVC != null)
                    {
                        mVC.refreshView();
                    }

                    if (mdmActions.length()>0) {
                        handleMdmActions(mdmActions);
                    }
                }
                else if (pollAgain)
                {
                    // No events received but the mark moved: poll again once from the updated
                    // sequence number; that poll answers the callback.
                    DebugLog.d(TAG, "Repeat notification load on sequence sync.");
                    loadListFromGateway(mGatewayCallback);
                }
            }
        }
        else if (HttpURLConnection.HTTP_UNAVAILABLE == theResult.getResponseCode())
        {
            DebugLog.d(TAG, "503 error");
            if(theResult.hasResponseHeaders() && theResult.getResponseHeaders().containsKey("Retry-After")) {
                List<String> headerContent = theResult.getResponseHeaders().get("Retry-After");
                if (headerContent.size() > 0)
                {
                    // The header holds whole seconds or an HTTP date such as
                    // "Wed, 21 Oct 2015 07:28:00 GMT"; a value of neither form is only logged.
                    // Only the first value is used, and only on a 503.
                    String retryAfter = headerContent.get(0);
                    try
                    {
                        // Whole seconds become now plus seconds times 1000, so "120" gives now +
                        // 120000 ms. The date form is parsed with the US locale so that English
                        // day and month names parse on a device of any language.
                        mRetryAfterTimestamp = retryAfter.matches("\\d+") ? calculateRetryAfterTimestamp(Integer.parseInt(retryAfter))
                                : new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(retryAfter).getTime();
                    }
                    catch (NumberFormatException | ParseException e)
                    {
                        DebugLog.d(TAG, "Retry-After not read: " + retryAfter, e);
                    }
                }
            }
        }
        else
        {
            // A non-200, non-503 result with no error string is logged as a timeout.
            String err = "timeout";
            if (theResult.hasError())
            {
                err = theResult.getErrorString();
            }
            DebugLog.d(TAG, "Notifications load fail:" + err);
        }

        // Every response, including errors and 503s, marks the list loaded and releases the
        // request. The gateway callback is fired once, then dropped. A repeat poll under way keeps
        // its request and answers the callback itself.
        mListLoaded = true;
        if (pollAgain)
        {
            return;
        }
        mListReq = null;
        if (mGatewayCallback != null)
        {
            mGatewayCallback.onComplete();
            mGatewayCallback = null;
        }
    }

    /**
     * Ignores any value not above the current mark, including -1, and writes LastNotify only when
     * the mark actually moves.
     */
    private void setHighWaterMark(long seq)
    {
        if (seq > mLastSeqNo)
        {
            mLastSeqNo = seq;
            AWContainerApp.mPrefsController.setPrefLong("LastNotify", mLastSeqNo);
        }
    }

    /**
     * The flag is set here and cleared in CacheSaver's onPostExecute. A change made while a save
     * runs is written only by a later save call.
     */
    public void saveNotificationsCacheFile()
    {
        if (isFileIsSaving())
        {
            return;
        }
        setFileIsSaving(true);
        new CacheSaver().execute();
    }

    /**
     * Static, so it holds no reference to an outer instance; it reaches the flag through
     * AWContainerApp.mNotificationsController. An IOException is logged and the flag is still
     * cleared.
     */
    private static class CacheSaver extends AsyncTask<String, Void, Void>
    {
        protected Void doInBackground(String... args)
        {
            try
            {
                AWContainerApp.mFileManager.saveNotificationsCacheFile();
            }
            catch (IOException e)
            {
                DebugLog.d(TAG, "Save notification cache", e);
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            AWContainerApp.mNotificationsController.setFileIsSaving(false);
        }
    }


    /**
     * Stores the event only if it is non-null, has a title, has a sequence number of zero or more,
     * was not already delivered by push and targets an installed app. Then the view, cache file,
     * app listener, new-notification callback and launcher are updated in that order. Adding to
     * the push-delivered list is left to callers.
     */
    public void addEvent(NotificationDataModel theDataModel, boolean theUpdateViewFlag)
    {
        if (theDataModel != null)
        {
            if (theDataModel.title.length() > 0)
            {
                if (theDataModel.seqNo >= 0)
                {
                    if (hasSeqNoBeenProcessed(theDataModel.seqNo))
                    {
                        DebugLog.d(TAG, "addEvent: Notification with " + theDataModel.seqNo + " has already been processed by GCM");
                        return;
                    }

                    if ((theDataModel.target != null) && (AWContainerApp.isInstalled(theDataModel.target)))
                    {
                        AWContainerApp.mNotificationsData.put(theDataModel.seqNo, theDataModel);
                        if (theUpdateViewFlag && (mVC != null))
                        {
                            mVC.addEvent(theDataModel);
                        }
                        saveNotificationsCacheFile();
                        AppEventUpdateListener listener = mAppListeners.get(theDataModel.target);
                        if (listener != null)
                        {
                            listener.onChange();
                        }

                        if (mNewNotificationCallback != null) {
                            mNewNotificationCallback.newNotification();
                        }

                        AWContainerApp.mLauncher.updateAppState(theDataModel.target);
                    }
                }
            }
        }
    }

    /**
     * Removes the entry even if it is absent and saves in any case; the app listener and launcher
     * are told only when the entry existed and had a target.
     */
    public void deleteEvent(Long theSequenceId, boolean theUpdateViewFlag)
    {
        if (theSequenceId != null)
        {
            if (theSequenceId >= 0)
            {
                NotificationDataModel toDelete = AWContainerApp.mNotificationsData.get(theSequenceId);
                String appTarget = null;
                if (toDelete != null)
                {
                    appTarget = toDelete.target;
                }
                AWContainerApp.mNotificationsData.remove(theSequenceId);
                if (theUpdateViewFlag)
                {
                    if (mVC != null)
                    {
                        mVC.removeEvent(theSequenceId);
                    }
                }
                saveNotificationsCacheFile();
                if (appTarget != null)
                {
                    AppEventUpdateListener listener = mAppListeners.get(appTarget);
                    if (listener != null)
                    {
                        listener.onChange();
                    }
                    AWContainerApp.mLauncher.updateAppState(appTarget);
                }
            }
        }
    }

    /**
     * Removes every id in the list and writes the cache once at the end rather than per item; the
     * bound view is not updated.
     */
    public void deleteEvents(List<Long> theSequenceIds)
    {
        for (int i = 0; i < theSequenceIds.size(); i++)
        {
            Long curSequenceId = theSequenceIds.get(i);
            if (curSequenceId != null)
            {
                if (curSequenceId >= 0)
                {
                    NotificationDataModel toDelete = AWContainerApp.mNotificationsData.get(curSequenceId);
                    String appTarget = null;
                    if (toDelete != null)
                    {
                        appTarget = toDelete.target;
                    }
                    AWContainerApp.mNotificationsData.remove(curSequenceId);
                    if (appTarget != null)
                    {
                        AppEventUpdateListener listener = mAppListeners.get(appTarget);
                        if (listener != null)
                        {
                            listener.onChange();
                        }
                        AWContainerApp.mLauncher.updateAppState(appTarget);
                    }
                }
            }
        }
        saveNotificationsCacheFile();
    }

    /**
     * Long.parseLong throws NumberFormatException for text that is not a number. Any id of zero or
     * more returns true and triggers a save, even when no entry has that id; a negative id returns
     * false without saving.
     */
    public boolean deleteEventFromPlugin(String theMessageID)
    {
        if (theMessageID == null)
        {
            return false;
        }
        long messageID = Long.parseLong(theMessageID);
        if (messageID >= 0)
        {
            NotificationDataModel toDelete = AWContainerApp.mNotificationsData.get(messageID);
            String appTarget = null;
            if (toDelete != null) {
                appTarget = toDelete.target;
                AWContainerApp.mNotificationsData.remove(messageID);
            }

            saveNotificationsCacheFile();
            if (appTarget != null)
            {
                AppEventUpdateListener listener = mAppListeners.get(appTarget);
                if (listener != null)
                {
                    listener.onChange();
                }
                AWContainerApp.mLauncher.updateAppState(appTarget);
            }
            return true;
        }
        return false;
    }

    /**
     * The app listener is notified even when no entry for the app was present, and the cache is
     * saved either way.
     */
    public void deleteEventsForApp(String appTarget, boolean theUpdateViewFlag)
    {
        if (appTarget != null)
        {
            for (NotificationsListDataModel.ItemKey itemKey : AWContainerApp.mNotificationsData.getNotificationKeysForApp(appTarget))
            {
                AWContainerApp.mNotificationsData.remove(itemKey.key);
            }
            if (theUpdateViewFlag)
            {
                if (mVC != null)
                {
                    mVC.removeGroup(appTarget);
                }
            }
            saveNotificationsCacheFile();
            AppEventUpdateListener listener = mAppListeners.get(appTarget);
            if (listener != null)
            {
                listener.onChange();
            }
        }
    }

    /**
     * Non-numeric ids throw from Long.parseLong. Nothing is saved when no entry has the id.
     */
    public void markAsRead(String theMessageID)
    {
        if (theMessageID == null)
        {
            return;
        }
        long messageID = Long.parseLong(theMessageID);
        if (messageID >= 0)
        {
            NotificationDataModel toRead = AWContainerApp.mNotificationsData.get(messageID);
            if (toRead != null) {
                String appTarget = toRead.target;
                toRead.read = true;

                saveNotificationsCacheFile();
                if (appTarget != null)
                {
                    AppEventUpdateListener listener = mAppListeners.get(appTarget);
                    if (listener != null)
                    {
                        listener.onChange();
                    }
                    AWContainerApp.mLauncher.updateAppState(appTarget);
                }
            }
        }
    }

    /**
     * Marks each found entry read and saves once; listeners, the launcher and the view are not
     * told.
     */
    public void markNotificationsAsRead(ArrayList<NotificationsListDataModel.ItemKey> notifications)
    {
        for (int i = 0; i < notifications.size(); i++)
        {
            NotificationDataModel toRead = AWContainerApp.mNotificationsData.get(notifications.get(i));
            if (toRead != null)
            {
                toRead.read = true;
            }
        }
        saveNotificationsCacheFile();
    }

    /**
     * Returns false, and registers nothing, when either argument is null.
     */
    public boolean addEventListener(String theAppTarget, AppEventUpdateListener theListener)
    {
        if ((theAppTarget == null) || (theListener == null))
        {
            return false;
        }
        mAppListeners.put(theAppTarget, theListener);
        return true;
    }

    public void removeEventListener(String theAppTarget)
    {
        if (theAppTarget != null)
        {
            mAppListeners.remove(theAppTarget);
        }
    }

    /**
     * onComplete follows a finished cache read or any gateway response; onError is used only when
     * a poll is refused before it is sent.
     */
    public interface NotificationsLoadedCallback
    {
        void onComplete();
        void onError();
    }

    public interface NewNotificationCallback
    {
        void newNotification();
    }

    public interface AppEventUpdateListener
    {
        void onChange();
    }

    private void handleMdmActions(JSONArray mdmActions) {
        try
        {

            for(int i = 0; i < mdmActions.length(); i++) {
                JSONObject curr = mdmActions.getJSONObject(i);
                curr.optString("mdmActionType", null);
            }
        }
        catch (JSONException e)
        {
            DebugLog.d(TAG, "handleMdmActions", e);
        }
    }

    /**
     * For example, secs = 30 at time T gives T + 30000.
     */
    private long calculateRetryAfterTimestamp(int secs) {
        long timeinmillis = System.currentTimeMillis();
        return timeinmillis + (secs * 1000);
    }


    /**
     * True only once the current time is strictly past the given time; with the default of 0 it is
     * always true.
     */
    private boolean canRetryNow(long retryafterinmillis) {
        long timeInmillis = System.currentTimeMillis();
        if(timeInmillis > retryafterinmillis) {
            return true;
        }
        return false;
    }

    public void setNewNotificationCallback(NewNotificationCallback theCallback) {

        this.mNewNotificationCallback = theCallback;
    }

    /**
     * Reads preferences on every call. A JSONException ends the loop, so the numbers read before
     * the bad entry are returned.
     */
    public List<Long> getGCMSeqNoList() {
        List<Long> seqNoList = new ArrayList<>();
        JSONArray existing = new JSONArray();


        if (AWContainerApp.mPrefsController.hasPref("GCMSeqNoList"))
        {
            existing = AWContainerApp.mPrefsController.getPrefJSONArray("GCMSeqNoList", new JSONArray());
        }

        try {
            for (int i = 0; i < existing.length(); i++) {
                long s = existing.getLong(i);
                seqNoList.add(Long.valueOf(s));
            }
        }
        catch (JSONException e) {
            DebugLog.d(TAG, e.getLocalizedMessage());
        }

        return seqNoList;
    }

    /**
     * contains compares Long values with equals, so any Long of the same value matches.
     */
    public boolean hasSeqNoBeenProcessed(Long seqNo) {
        List<Long> list = getGCMSeqNoList();
        if (list.contains(seqNo)) {
            return true;
        }
        return false;
    }

    /**
     * Rewrites the whole stored array each time; a number already present is not added twice.
     */
    public void addGCMSeqNoToList(Long seqNoToAdd) {
        List<Long> seqNoList = getGCMSeqNoList();
        if (!getGCMSeqNoList().contains(seqNoToAdd)) {
            seqNoList.add(seqNoToAdd);
        }

        JSONArray toSave = new JSONArray();
        for (Long s: seqNoList) {
            toSave.put(s);
        }
        AWContainerApp.mPrefsController.setPrefJSONArray("GCMSeqNoList", toSave);
    }

    public void clearGCMSeqNoList() {
        JSONArray newList = new JSONArray();
        AWContainerApp.mPrefsController.setPrefJSONArray("GCMSeqNoList", newList);
    }

    public void setFileIsSaving(boolean theSavingFlag)
    {
        mFileIsSaving = theSavingFlag;
    }

    public boolean isFileIsSaving() { return mFileIsSaving; }

    /**
     * Tells the app's listener, if registered, and the launcher to refresh that app's state
     * without changing any data.
     */
    public void updateAppNotificationMarker(String theAppTarget)
    {
        AppEventUpdateListener listener = mAppListeners.get(theAppTarget);
        if (listener != null)
        {
            listener.onChange();
        }
        AWContainerApp.mLauncher.updateAppState(theAppTarget);
    }

    /**
     * Builds the URL from the ServerAddress preference instead of ServerController; an empty
     * preference leaves only the path.
     */
    public String getNotificationAcknowledgePostUrl(PrefsController prefsController) {
        String notificationAcknowledgeUrl = prefsController.getPrefString("ServerAddress", "");
        notificationAcknowledgeUrl += "/v4/mobile/messaging/acknowledge";
        return notificationAcknowledgeUrl;
    }

    /**
     * Sends the JSON body as a POST with a UTF-8 JSON content type and with empty token and
     * timeout arguments.
     */
    private void postNotificationAcknowledgement(String notificationAcknowledgeUrl, JSONObject jsonObject, HttpRequestTask httpRequestTask, HttpRequestTask.HttpRequestCallback callback){
        httpRequestTask.setCallback(callback);
        httpRequestTask.executeTask(notificationAcknowledgeUrl, "POST",
                jsonObject.toString(),
                "application/json;charset=utf-8", "", "");
    }

    /**
     * The controller, preferences and request task come in as parameters, so callers choose the
     * instances used. A null clientId is left out of the body. A failed request is only logged and
     * is not retried.
     */
    public void postAcknowledgement(String appName, @Nullable String clientId, NotificationsController notificationsController, PrefsController prefsController, HttpRequestTask httpRequestTask) {
        final String messageAcknowledgeUrl = notificationsController.getNotificationAcknowledgePostUrl(prefsController);
        JSONObject messageBody = new JSONObject();
        try {
            messageBody.put(ACKNOWLEDGE_APPNAME, appName);
            if(clientId != null) {
                messageBody.put(ACKNOWLEDGE_CLIENT_ID, clientId);
            }
        } catch (JSONException ex) {
            Log.e(TAG, ex.getLocalizedMessage());
        }
        notificationsController.postNotificationAcknowledgement(messageAcknowledgeUrl, messageBody, httpRequestTask,
                result -> {
                    if (result.hasError()) {
                        Log.d(TAG, result.getErrorString());
                    }
                });
    }
}
