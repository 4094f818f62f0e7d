/*
 * Runs the OTDS sign-in page in a WebView and finishes the hosting activity with a result when
 * sign-in succeeds, fails or the device goes offline. refreshView sets up the WebView and its
 * client, builds the sign-in URL from the shared login-URL model with the username filled in,
 * restores a saved OTDSAUTHCOOKIE, and loads the page. For the "oauth2" login type, a redirect to
 * the app's own scheme is stopped and its "code" is posted to the token endpoint; the response
 * either finishes with RESULT_OK or clears cookies and cancels. For the "otds" login type, a load
 * error ends the flow by reading an OTDSTicket cookie into the session. After each page load,
 * injected JavaScript fills the username, scrolls focused inputs into view, and password-reset
 * pages swap the settings button for a cancel button.
 */
package com.weldero.mobile.android.viewControllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.net.http.SslError;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.HttpRequestResult;
import com.weldero.mobile.android.HttpRequestTask;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.OtdsWebViewActivity;
import com.weldero.mobile.android.appControllers.OAuthTokenRequestController;
import com.weldero.mobile.android.appControllers.OtdsController;
import com.weldero.mobile.android.appControllers.SessionController;
import com.weldero.mobile.android.helpers.AlertDialogHelper;
import com.weldero.mobile.android.models.OtdsLoginUrlModel;

public class OtdsWebViewController extends ViewController {

    private static final String TAG = "OtdsWebViewController";

    private OAuthTokenRequestController mOAuthTokenRequestController = new OAuthTokenRequestController();
    private OtdsController mOtdsController = new OtdsController();

    /**
     * Session and login-URL data are read from the application's static fields when this
     * controller is created.
     */
    private SessionController mSessionController = AWContainerApp.mSessionController;
    private OtdsWebViewActivity mActivity;
    private OtdsLoginUrlModel mOtdsLoginUrlData = AWContainerApp.mOtdsLoginUrlData;

    /**
     * Set by refreshView and later used by handleOtdsResponse as the URL whose cookies are
     * searched for the ticket.
     */
    private String mOtdsSignInUrl;

    public OtdsWebViewController(OtdsWebViewActivity activity, ViewGroup otdsWebViewPage) {
        // mActivity must be assigned before bindToView, because bindToView calls addEventListeners
        // and refreshView, and both of those use the activity.
        this.mActivity = activity;
        this.bindToView(otdsWebViewPage);
    }

    @Override
    public void refreshView() {

        // refreshView first runs inside the constructor, so an offline device finishes the
        // activity with RESULT_CANCELED before the WebView is touched.
        if (endActivityIfOffline()) {
            // end activity if offline
            return;
        }

        WebView webView = mView.findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        // Buttons stay black while the page loads; onPageFinished switches them to white.
        setButtonsTint(Color.BLACK);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String newRequestUrl) {

                if (endActivityIfOffline()) {
                    // Prevent any URL loading if offline.
                    return false;
                }

                Uri newRequestUri = Uri.parse(newRequestUrl);

                // Matching the scheme ignores case on both sides and only applies to the "oauth2"
                // login type; for example, a redirect to the app scheme ending in "?code=abc" is
                // handled here.
                if ("oauth2".equals(mSessionController.getLoginType())
                        && newRequestUri.getScheme().toLowerCase().equals(mOtdsController.getUrlScheme().toLowerCase())) {
                    // Handles Success OTDS response

                    view.stopLoading();
                    // store OTDS 2 factor Cookie for future use
                    store2factorCookie(view.getUrl());

                    // The cookie lookup uses the page that issued the redirect, because loading
                    // was stopped before the custom-scheme URL was opened.
                    requestOAuthToken(newRequestUrl);
                    // Returning true tells the WebView the URL was handled, so it never tries to
                    // open the custom scheme itself.
                    return true;
                }

                return super.shouldOverrideUrlLoading(view, newRequestUrl);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // This overload also checks connectivity, so a failure caused by going offline
                // cancels the activity.
                performFailingWebViewActions(view);
                endActivityIfOffline();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                performFailingWebViewActions(view);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The default WebViewClient behaviour cancels the handler, so the page does not
                // load; the dialog only reports which check failed.
                super.onReceivedSslError(view, handler, error);

                if(getSettingsButton() !=  null)
                    getSettingsButton().setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_IN);

                AlertDialog.Builder builder = AlertDialogHelper.create(mActivity);
                // The message is the constant name returned by getErrorCode, for example
                // "SSL_EXPIRED".
                builder.setTitle("").setMessage(getErrorCode(error.getPrimaryError()));
                AlertDialog dialog = builder.create();
                dialog.show();
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // Pages that ask for HTTP authentication fail instead of showing a prompt.
                handler.cancel(); //Cancels HTTP authentication request
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                //Changes color of cancel and settings button from black to white
                setButtonsTint(Color.WHITE);

                // Each script is wrapped in a function that runs at once, so its variables and
                // helper functions stay out of the page's global scope.
                view.loadUrl("javascript:(function(){" + getSetUsernameTextBoxJavaScript() + "})()");
                view.loadUrl("javascript:(function(){" + getVerticalCenterJavaScript() + "})()");

                doPasswordResetPageActions(url, view);

                endActivityIfOffline();
            }

            // Maps an SslError primary error constant to its name; any other value gives "UNKNOWN
            // SSL ERROR".
            private String getErrorCode(int primaryError) {
                String errorTitle;

                switch (primaryError) {
                    case SslError.SSL_DATE_INVALID:
                        errorTitle = "SSL_DATE_INVALID";
                        break;
                    case SslError.SSL_EXPIRED:
                        errorTitle = "SSL_EXPIRED";
                        break;
                    case SslError.SSL_IDMISMATCH:
                        errorTitle = "SSL_IDMISMATCH";
                        break;
                    case SslError.SSL_INVALID:
                        errorTitle = "SSL_INVALID";
                        break;
                    case SslError.SSL_NOTYETVALID:
                        errorTitle = "SSL_NOTYETVALID";
                        break;
                    case SslError.SSL_UNTRUSTED:
                        errorTitle = "SSL_UNTRUSTED";
                        break;
                    default:
                        errorTitle = "UNKNOWN SSL ERROR";
                        break;
                }

                return errorTitle;
            }
        });

        // Build otdsSignInUrl with query string.
        String loginUrlQueryString = mOtdsLoginUrlData.getLoginUrlQueryString();
        // The username must not be null here, because String.replace rejects a null replacement.
        // For example, the query "u={USERNAME}" with username u1 becomes "u=u1", and the URL
        // becomes the login URL + "?u=u1".
        loginUrlQueryString = loginUrlQueryString.replace("{USERNAME}", mSessionController.getUsername());
        mOtdsSignInUrl = mOtdsLoginUrlData.getLoginUrl() + "?" + loginUrlQueryString;
        // A login URL that already carries "?otdsauth=no-sso" gets the query joined with "&", so
        // the URL keeps a single "?".
        if (mOtdsLoginUrlData.getLoginUrl().contains("?otdsauth=no-sso")) {
            mOtdsSignInUrl = mOtdsLoginUrlData.getLoginUrl() + "&" + loginUrlQueryString;
        }

        // Handle 2 factor full cookie. work for OTDS response OTDSAUTHCOOKIE only
        insert2FactorCookie(mOtdsSignInUrl);

        // The saved cookie was inserted before this load, so the first request already sends it.
        webView.loadUrl(mOtdsSignInUrl);
    }

    /**
     * For the "otds" login type, a failed load ends the flow: the page is hidden and stopped, the
     * auth cookie is saved, and the ticket is read from cookies. Other login types ignore the
     * error.
     */
    private void performFailingWebViewActions(WebView view) {
        // Only applies to the OTDS login type
        if ("otds".equals(mSessionController.getLoginType())) {
            view.setVisibility(View.INVISIBLE);
            view.stopLoading();
            // store OTDS 2 factor Cookie for future use
            store2factorCookie(view.getUrl());
            handleOtdsResponse();
        }
    }

    /**
     * With a null username, concatenation writes the text null into the script. Escaping keeps
     * quotes and line breaks from ending the string early; for example, O'Neil becomes O\'Neil.
     * The field is filled only when it is empty, and jQuery data is marked only if $ exists.
     */
    private String getSetUsernameTextBoxJavaScript() {
        String username = mSessionController.getUsername();
        if (username != null) {
            // escape for use inside a single-quoted JavaScript string
            username = username.replace("\\", "\\\\").replace("'", "\\'")
                    .replace("\n", "\\n").replace("\r", "\\r");
        }
        return "var id = 'otds_username';" +
                "var username = '" + username + "';" +
                "if(document.getElementById(id)) { " +
                "var userField = document.getElementById(id);" +
                "if(userField.value == \"\") { " +
                "userField.value = username;" +
                "if(typeof $ !== 'undefined') {" +
                "$('#'+id).data('inputOK', true);" +
                "}}}";
    }

    /**
     * The URL is matched without regard to case, so "?PWRESET" also counts. Reset and result pages
     * show Cancel and hide Settings; every other page does the reverse.
     */
    private void doPasswordResetPageActions(String url, WebView insideWebView) {
        if (url.toLowerCase().contains("?pwreset")
                || url.toLowerCase().contains("?displayresult")) {
            showCancelButton(true);

            try {
                // The only exception expected here is for a null WebView; it is logged and the
                // button swap still stands.
                enableSubmitButtonOnPage(insideWebView);
            } catch(IllegalArgumentException illegalEx) {
                DebugLog.e(TAG, illegalEx.getLocalizedMessage());
            }
        } else {
            showCancelButton(false);
        }
    }

    private void enableSubmitButtonOnPage(WebView insideWebView) throws IllegalArgumentException {
        if(insideWebView == null)
            throw new IllegalArgumentException("The webView was null");

        // After one second, calls the page's resetSubmitState if the page defines it; otherwise
        // the script does nothing.
        String js = "javascript:(function(){" +
                "var buttonTimeout = setTimeout(function(){ \n" +
                "if('function' === typeof resetSubmitState) {\n" +
                "resetSubmitState(); \n}}, 1000);"
                + "})()";

        insideWebView.loadUrl(js);
    }

    private void showCancelButton(boolean show) {
        // Cancel and Settings always get opposite visibility; a missing view is skipped.
        if(getCancelButton() !=  null) {getCancelButton().setVisibility(show ? View.VISIBLE : View.GONE);};

        if(getSettingsButton() !=  null) {getSettingsButton().setVisibility(show ? View.GONE : View.VISIBLE);};
    }

    private Button getCancelButton() {
        return mView.findViewById(R.id.otds_login_cancel);
    }

    private ImageButton getSettingsButton() {
        return mView.findViewById(R.id.login_settings);
    }

    @Override
    protected void addEventListeners() {
        // Unlike showCancelButton, these listeners assume both buttons exist in the bound layout.
        getCancelButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                endActivity(Activity.RESULT_CANCELED);
            }
        });

        getSettingsButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mActivity.goToSettingsPage();
            }
        });
    }

    private void setButtonsTint(int color){
        getCancelButton().setTextColor(color);
        getSettingsButton().getDrawable().setTint(color);
    }

    /**
     * Finishes with RESULT_OK only when a non-empty ticket is found; otherwise the activity stays
     * open. For example, "A=1; OTDSTicket=abc" splits into " OTDSTicket=abc", then into ["
     * OTDSTicket", "abc"], which gives the ticket abc. If several cookies match, the last one
     * wins.
     */
    private void handleOtdsResponse() {
        String ticket = "";
        String globalCookie = CookieManager.getInstance().getCookie(mOtdsSignInUrl);
        if (globalCookie != null) {
            String[] cookies = globalCookie.split(";");
            for (String cookie : cookies) {
                if (cookie.contains("OTDSTicket")) {
                    // Because the limit is -1, "OTDSTicket=" still yields two parts, with an empty
                    // value, so index 1 exists and the ticket stays empty.
                    String[] cookiesKeyValue = cookie.split("=", -1);
                    ticket = cookiesKeyValue[1];
                }
            }
        }

        if (!ticket.isEmpty()) {
            mSessionController.setOtdsTicket(ticket);
            endActivity(Activity.RESULT_OK);
        }
    }

    private void requestOAuthToken(String urlString) {
        Uri redirectUri = Uri.parse(urlString);

        if (!redirectUri.getScheme().equals(mOtdsController.getUrlScheme())) {
            //URI is for another app
            return;
        }

        String oAuthCode = redirectUri.getQueryParameter("code");
        // Every "login" in the login URL becomes "oauth2/token" to form the token endpoint.
        String postUrl = mOtdsLoginUrlData.getLoginUrl().replace("login", "oauth2/token");
        // Only the username is URI-encoded; the return URI and the code are inserted as they are.
        String postParams = String.format(
                "grant_type=%1$s&client_id=%2$s&username=%3$s&redirect_uri=%4$s&code=%5$s",
                "authorization_code", mOtdsLoginUrlData.getClientId(), Uri.encode(mSessionController.getUsername()), mOtdsController.getReturnUri(), oAuthCode);

        HttpRequestTask otdsOAuthTokenPostTask = new HttpRequestTask();
        // The POST runs through HttpRequestTask and reports back through this callback, which
        // passes the result on to handleOAuthPostResponse.
        otdsOAuthTokenPostTask.setCallback(new HttpRequestTask.HttpRequestCallback() {
            @Override
            public void OnComplete(HttpRequestResult httpRequestResult) {
                handleOAuthPostResponse(httpRequestResult);
            }
        });

        otdsOAuthTokenPostTask.executeTask(
                postUrl,
                "POST",
                postParams,
                "application/x-www-form-urlencoded",
                "",
                ""
        );
    }

    /**
     * OAuthTokenRequestController reads the token response. Success finishes with RESULT_OK; an
     * error logs the message, clears the WebView cookies and cancels.
     */
    private void handleOAuthPostResponse(HttpRequestResult requestResult) {
        mOAuthTokenRequestController.handlePostResponse(requestResult, new OAuthTokenRequestController.OAuthTokenRequestCallback() {
            @Override
            public void onRequestComplete() {
                endActivity(Activity.RESULT_OK);
            }

            @Override
            public void onErrorComplete(String errorMessage) {
                Log.d(TAG, errorMessage);
                deleteCookies();
                endActivity(Activity.RESULT_CANCELED);
            }
        });
    }

    private void deleteCookies() {
        // Only CookieManager cookies are removed; the saved "2factorCookie" preference stays and
        // is inserted again on the next refreshView.
        CookieManager.getInstance().removeAllCookies(null);
    }

    /**
     * The result is set before finish so the caller receives it.
     */
    private void endActivity(int result) {
        if (mActivity != null) {
            mActivity.setResult(result);

            //Close the OTDS Web activity
            mActivity.finish();
        }
    }

    /**
     * Returns true after cancelling the activity when the session controller's network test fails;
     * callers return early on true.
     */
    private boolean endActivityIfOffline() {
        if (!mActivity.getSessionController().testNetworkConnection(mActivity)) {
            // You are offline.
            endActivity(Activity.RESULT_CANCELED);
            return true;
        }
        return false;
    }

    /**
     * Splits on "; ", the separator between cookies in CookieManager's string. For example, "A=1;
     * OTDSAUTHCOOKIE=xyz" stores "OTDSAUTHCOOKIE=xyz", the whole name=value pair. A null cookie
     * string stores nothing, and the last match wins.
     */
    private void store2factorCookie(String urlString) {
        // save OTDSAUTHCOOKIE for future use
        String fullCookies = CookieManager.getInstance().getCookie(urlString);
        if (fullCookies == null) {
            return;
        }
        String[] array = fullCookies.split("; ");
        for (String s : array) {
            if (s.startsWith("OTDSAUTHCOOKIE")) {
                // save full cookie to preferences
                AWContainerApp.mPrefsController.setPrefString("2factorCookie", s);
            }
        }
    }

    /**
     * The null default means nothing is set until a cookie has been saved by store2factorCookie.
     */
    private void insert2FactorCookie(String urlString) {
        String local2factorCookie = AWContainerApp.mPrefsController.getPrefString("2factorCookie", null);

        if (local2factorCookie != null) {
            CookieManager cookieManager = CookieManager.getInstance();
            // setCookie takes one cookie and keeps the URL's other cookies.
            cookieManager.setCookie(urlString, local2factorCookie);
        }
    }

    /**
     * Turns off autocorrect, autocomplete, autocapitalize and spellcheck on text inputs. On focus
     * or click of a text or password input, it waits one second, then scrolls so the field sits
     * 120px below the top of the window. findPos adds up offsetTop along the offsetParent chain
     * and returns a one-element array, which the subtraction turns into a number; for example,
     * [250]-120 gives 130.
     */
    private String getVerticalCenterJavaScript() {
        return "function focusEvent () {" +
                "var _this = this;" +
                "var t = setTimeout(function(){" +
                "var obj = _this;" +
                "window.scroll(0,findPos(obj)-120);" +
                "}, 1000);" +
                "}\n" +
                "function findPos(obj) {" +
                "var curtop = 0;" +
                "if (obj.offsetParent) {" +
                "do {" +
                "curtop += obj.offsetTop;" +
                "} while (obj = obj.offsetParent);" +
                "return [curtop];" +
                "}" +
                "}\n" +
                "Array.prototype.forEach.call(document.querySelectorAll('input[type=text]'), function (input) {" +
                "input[\"autocorrect\"] = \"off\"; " +
                "input[\"autocomplete\"] = \"off\"; " +
                "input[\"autocapitalize\"] = \"off\"; " +
                "input[\"spellcheck\"] = \"false\";" +
                "input.addEventListener('focus', focusEvent);" +
                "input.addEventListener('click', focusEvent);" +
                "});\n" +
                "Array.prototype.forEach.call(document.querySelectorAll('input[type=password]'), function (input) {" +
                "input.addEventListener('focus', focusEvent);" +
                "input.addEventListener('click', focusEvent);" +
                "});";
    }
}
