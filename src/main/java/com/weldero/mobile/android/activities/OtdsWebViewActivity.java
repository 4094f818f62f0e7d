/*
 * Hosts the otds_login page: onCreate slides it in from the top and hands its content view to an
 * OtdsWebViewController. goToSettingsPage opens SettingsActivity for a result, and a RESULT_OK
 * reply makes this activity report RESULT_CANCELED to its caller and finish. finish stops and
 * destroys the layout's WebView before closing with the reverse slide.
 */
package com.weldero.mobile.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.weldero.mobile.android.R;
import com.weldero.mobile.android.appControllers.SessionController;
import com.weldero.mobile.android.viewControllers.OtdsWebViewController;

public class OtdsWebViewActivity extends AWActivity {

    private OtdsWebViewController mViewController = null;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);

        showPage();
    }

    @Override
    public void finish() {

        final WebView webView = (WebView) findViewById(R.id.webview);
        // runOnUiThread runs at once on the UI thread, so the WebView is normally stopped and
        // destroyed before super.finish; the null check covers finish being called before the
        // layout is set.
        if (webView != null) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.stopLoading();
                    webView.destroy();
                }
            });
        }

        super.finish();
        // The exit animation is set right after super.finish, so that it applies to the closing
        // transition.
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
    }

    private void showPage() {
        setContentView(R.layout.otds_login);
        View contentView = OtdsWebViewActivity.this.findViewById(R.id.otds_login_page);
        mViewController = new OtdsWebViewController(this, (ViewGroup)contentView);
    }

    public void goToSettingsPage() {
        Intent startSettings = new Intent(this, SettingsActivity.class);
        // SETTINGS_REQUEST is handled in activityResult.
        startActivityForResult(startSettings, SessionController.SETTINGS_REQUEST);
    }

    @Override
    public void activityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case SessionController.SETTINGS_REQUEST:
                if (RESULT_OK == resultCode) {
                    // Reports RESULT_CANCELED to the activity that started this page; finish then
                    // tears down the WebView as above.
                    setResult(RESULT_CANCELED);
                    finish();
                }
                break;
        }
    }

    /**
     * Null until onCreate has run showPage.
     */
    public OtdsWebViewController getViewController() {
        return mViewController;
    }
}
