/*
 * Screen shown when the user has other active sessions; it lists them and lets the user either log
 * off or continue. onCreate starts a GET request to the concurrent-sessions endpoint and builds
 * the layout. The response callback parses each JSON entry into sessionsList, and updateUI then
 * attaches the grid adapter and sets the count message. Continue finishes the screen and then
 * notifies the static mConcurrentTaskCallback.
 */
package com.weldero.mobile.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.HttpRequestResult;
import com.weldero.mobile.android.HttpRequestTask;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.adapters.ConcurrentSessionsAdapter;
import com.weldero.mobile.android.appControllers.ServerController;
import com.weldero.mobile.android.models.Sessions;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConcurrentSessionActivity extends Activity {

    public ServerController mServerController = new ServerController();
    private RecyclerView activeSessionsRecyclerView;
    private List<Sessions> sessionsList = new ArrayList<>();
    /**
     * Static so that code outside this activity can register it; onContinue is its only use here.
     */
    public static ConcurrentSessionTaskCallback mConcurrentTaskCallback;
    public Button closeButton;
    public Button continueButton;
    private TextView descriptionLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        fetchActiveSessionsDetails();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_concurrent_session);
        activeSessionsRecyclerView = findViewById(R.id.active_session_list);
        closeButton = findViewById(R.id.concurrent_sessions_close_button);
        closeButton.setOnClickListener((View v) -> {
            // Close logs the user off and restarts at StartupActivity in a new task, clearing this
            // activity and everything beneath it from the back stack.
            AWContainerApp.mSessionController.doLogoff();
            Intent i = new Intent(ConcurrentSessionActivity.this, StartupActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
        });
        continueButton = findViewById(R.id.concurrent_sessions_continue_button);
        continueButton.setOnClickListener((View v) -> {
            // Continue closes this screen before notifying the callback.
            finish();
            mConcurrentTaskCallback.onContinue();
        });
        descriptionLabel= findViewById(R.id.concurrent_sessions_description);
    }

    private void fetchActiveSessionsDetails() {
        try {
            // The server address and path are joined with no separator, so a trailing slash on the
            // server address would produce a double slash in the URL.
            String[] urlArr = {
                    mServerController.getServer(),
                    "/v3/admin/concurrentSessions"
            };

            HttpRequestTask httpRequestTask = new HttpRequestTask();
            httpRequestTask.setCallback(result -> {
                processConcurrentSessionsResponse(result);
            });

            // Parameters are positional: the full URL, the method, the request body (empty for
            // GET), the content type and the session's OTAG token, then a final empty value.
            String[] params = new String[]{
                    TextUtils.join("", urlArr),
                    "GET",
                    "",
                    "application/json",
                    AWContainerApp.mSessionController.getOtagToken(),
                    "" };
            httpRequestTask.execute(params);
        } catch (Exception e) {
            DebugLog.d(getClass().getSimpleName(), "Unable to fetch active session details", e);
        }
    }

    private void processConcurrentSessionsResponse(HttpRequestResult response) {
        try {
            // The body is read as a JSON array of objects with uuid, lastSeen (epoch milliseconds
            // for Date), device and userId. A missing key throws JSONException, which is logged
            // and skips updateUI; entries parsed before it stay in sessionsList.
            JSONArray activeSessionsArray = new JSONArray(response.getResponseBody());
            for(int i=0;i<activeSessionsArray.length();i++){
                JSONObject activesession = activeSessionsArray.getJSONObject(i);
                UUID uuid = UUID.fromString(activesession.getString("uuid"));
                Date lastSeenDate = new Date(activesession.getLong("lastSeen"));
                String device = activesession.getString("device");
                String userId = activesession.getString("userId");
                sessionsList.add(new Sessions(uuid,lastSeenDate,device,userId));
            }
            updateUI();
        } catch (JSONException e) {
            DebugLog.d(getClass().getSimpleName(), "Error while parsing response", e);
        }
    }

    private void updateUI(){
        // Get display width
        int columns = 1;
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Get value in dp
        float widthDP = metrics.widthPixels * DisplayMetrics.DENSITY_DEFAULT / metrics.densityDpi;


        if(widthDP > 820) columns = 2;

        ConcurrentSessionsAdapter adapter = new ConcurrentSessionsAdapter(this);
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(activeSessionsRecyclerView.getContext(), columns);
        activeSessionsRecyclerView.setLayoutManager(layoutManager);
        activeSessionsRecyclerView.setItemAnimator(new DefaultItemAnimator());
        activeSessionsRecyclerView.setAdapter(adapter);
        // The description is a format string filled with the number of parsed sessions.
        String message = String.format(getResources().getString(R.string.concurrent_session_discription_message), getSessionsList().size());
        descriptionLabel.setText(message);

    }

    public List<Sessions> getSessionsList() {
        return sessionsList;
    }

    public interface ConcurrentSessionTaskCallback {
        void onContinue();
    }
}
