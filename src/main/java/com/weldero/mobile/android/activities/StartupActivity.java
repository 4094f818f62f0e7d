package com.weldero.mobile.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.AppConfig;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.StringUtil;
import com.weldero.mobile.android.appControllers.AppListController;
import com.weldero.mobile.android.appControllers.AuditRequestController;
import com.weldero.mobile.android.appControllers.AutoLogoutController;
import com.weldero.mobile.android.appControllers.ComponentInstallController;
import com.weldero.mobile.android.appControllers.LauncherController;
import com.weldero.mobile.android.appControllers.LocationController;
import com.weldero.mobile.android.appControllers.MDMPolicyController;
import com.weldero.mobile.android.appControllers.NotificationsController;
import com.weldero.mobile.android.appControllers.OtdsController;
import com.weldero.mobile.android.appControllers.OtdsRefreshController;
import com.weldero.mobile.android.appControllers.PinController;
import com.weldero.mobile.android.appControllers.PrefsController;
import com.weldero.mobile.android.appControllers.ServerController;
import com.weldero.mobile.android.appControllers.SessionController;
import com.weldero.mobile.android.appControllers.UserProfileController;
import com.weldero.mobile.android.helpers.AlertDialogHelper;
import com.weldero.mobile.android.models.MdmPolicyDataModel;
import com.weldero.mobile.android.models.NotificationDataModel;
import com.weldero.mobile.android.models.UserDataModel;
import com.weldero.mobile.android.services.OnWipeFromRecentService;

import org.apache.cordova.device.Device;

/**
 * Entry screen that shows a splash, checks for a remote wipe, resolves the sign-in method, runs
 * the sign-in screen, then waits for app list, MDM policy and notifications before opening the
 * base activity. It can also return only a result to a caller that launched it with sender
 * "fileReceiver".
 */
public class StartupActivity extends Activity {

	private static final String TAG = StartupActivity.class.getSimpleName();
	
	//Request codes for startActivityForResult
	public final static int NORMAL_LOGIN = 10;
	public final static int OTDS_LOGIN = 20;
	public final static int OFFLINE_LOGIN = 30;
	public final static int SETTINGS_SCREEN = 40;
	public final static int PIN_SETUP_SCREEN = 50;
	public final static int SERVER_SCREEN = 60;
	
	/**
	 * Request code for WipeActivity. It must differ from the other request codes, because
	 * onActivityResult checks it first and branches on the code alone.
	 */
	public final static int APP_WIPE_REQUEST = 3;

	public final static String CONCURRENT_SESSION_ERROR = "concurrentSessionError";

	private String mLaunchApp = null;
	private Bundle mLaunchBundle = null;
	
	private boolean mFileLaunch = false;
	private ImageButton mSettingsButton = null;
	private ProgressBar mLoadingSpinner = null;
	private Button mRetryButton = null;
	private TextView mErrorText = null;
	
	private UserDataModel mUserProfile = null;
	
	private boolean mMdmRequestComplete = false;
	private boolean mAppListRequestComplete = false;
	private boolean mNotificationCacheLoaded = false;
	
	private PinController mPinController = new PinController();
	private OtdsController mOtdsController = new OtdsController();
	private PrefsController mPrefsController = AWContainerApp.mPrefsController;
	private SessionController mSessionController = AWContainerApp.mSessionController;
	private MdmPolicyDataModel mMdmPolicyDataModel = AWContainerApp.mMdmPolicyDataModel;
	private MDMPolicyController mMdmPolicyController = AWContainerApp.mMdmPolicyController;
	private AppConfig mAppConfig = AWContainerApp.appConfig;
	private LocationController mLocationController = AWContainerApp.mLocationController;
	private AppListController mAppListController = AWContainerApp.mAppListController;
	private NotificationsController mNotificationsController = AWContainerApp.mNotificationsController;
	private LauncherController mLauncher = AWContainerApp.mLauncher;
	private Device mDevice = new Device();

	private AlertDialog mDialog;
	ServerController mServerController = new ServerController();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Activity activity = this;
		
		if (getResources().getBoolean(R.bool.isTablet)) {
			if (!mAppConfig.getAllowRotationTablet()) {
				// lock to portrait orientation
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		} else {
			if (!mAppConfig.getAllowRotationPhone()) {
				// lock to portrait orientation
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
		
		Intent intent = getIntent();
		mLaunchApp = intent.getStringExtra("launch_app_name");
		mLaunchBundle = intent.getBundleExtra("notify_bundle");

		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.getString("sender") != null && extras.getString("sender").equals("fileReceiver")) {
			// This activity was launched in order to receive a URI from an external app. Set
			// mFileLaunch to true, then come back when we've initialized and send the result.
			mFileLaunch = true;
		} else {
			mFileLaunch = false;
		}

		// Show the splash screen for a short delay before the start screen.
		setContentView(R.layout.splash);

		// The start screen views exist only after this delayed block runs. initControls must run
		// before checkSession, because checkSession and showErrorMessage use these fields and they
		// are null until then.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				setContentView(R.layout.start_screen);
				initControls();
				
				// Check for full permissions to enable partial audit
				if(mLocationController.hasPermissions(LocationController.PERMISSIONS, activity))
				{
					// We already have full permissions to audit, start monitoring 
					getLocation();
				}
				else
				{
					mLocationController.requestPermissions(LocationController.PERMISSIONS, activity);
				}				
			}
		}, 800);
		
	}
	
	@Override
    public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
       super.onRequestPermissionsResult(requestCode, permissions, grantResults);        
       getLocation();
    }
	
	private void getLocation()
	{
		// Start collecting location data - Optimistic request, User may still reject audit of location changes
		if  (mLocationController.hasPermissions(LocationController.PERMISSIONS, this))
		{
			// The session check waits until monitoring reports completion, so startup goes on only
			// after this callback fires.
			mLocationController.startMonitoring(this, new LocationController.LocationPermissionCallback() {					
				@Override
				public void onComplete() {
					checkSession();
				}
			});				
		}
		else
		{
			checkSession();
		}
	}

	public void initControls() {
		//Call helper method to set gradient
		AWContainerApp.setBackgroundGradient(findViewById(R.id.start_screen));
		
		mSettingsButton = (ImageButton) findViewById(R.id.login_settings);
		mLoadingSpinner = (ProgressBar) findViewById(R.id.loading_spinner);
		mRetryButton = (Button) findViewById(R.id.retry_button);
		mErrorText = (TextView) findViewById(R.id.error_text);
		
		mSettingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToSettingsPage();
			}
		});
		
		mRetryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkSession();
			}
		});
	}

	private void showErrorMessage() {
		mSettingsButton.setVisibility(View.VISIBLE);
		mRetryButton.setVisibility(View.VISIBLE);
		mErrorText.setVisibility(View.VISIBLE);
		mLoadingSpinner.setVisibility(View.GONE);
	}

	private void postRemoteWipeDialog(){
		AlertDialog.Builder builder = AlertDialogHelper.create(this);
		
		builder.setMessage(R.string.wipe_complete_notice);
		builder.setPositiveButton(R.string.wipe_dialog_confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mDialog.dismiss();
				
				mPrefsController.clearPref("didRemoteWipe");
				checkSession();
			}
		});
		
		mDialog = builder.create();
		mDialog.show();
	}

	/**
	 * Runs after the splash, after Retry, after the wipe notice is confirmed, and after any
	 * cancelled sub-screen. Each run first resets the UI to the loading state.
	 */
	private void checkSession() {
		mSettingsButton.setVisibility(View.GONE);
		mRetryButton.setVisibility(View.GONE);
		mErrorText.setVisibility(View.GONE);
		mLoadingSpinner.setVisibility(View.VISIBLE);

		// Check for remote wipe

		boolean didWipe = mPrefsController.getPrefBoolean("didRemoteWipe", false);

		if (didWipe) {

			// The flag is cleared before the notice is shown, so the notice appears at most once
			// even if the dialog is never confirmed.
			mPrefsController.clearPref("didRemoteWipe");

			postRemoteWipeDialog();
		} else {

			// Remote wipe not performed, continue with standard startup
			
			if (mSessionController.isSessionValid()) {

				// Set all boolean request flags to true, because requests are marked as completed by default for case where session is valid
				mAppListRequestComplete = true;
				mMdmRequestComplete = true;
				mNotificationCacheLoaded = true;
				showNextPage();
			} else {
				getSigninUrl();
				SessionController.getInstance().updateGatewayVersion();
			}
		}
	}

	/* Retrieves signin url from server and opens the appropriate signin method screen.
	 */
	private void getSigninUrl() {
		if (mPrefsController.hasPref("ServerAddress")) {
			if (mSessionController.testNetworkConnection(this)) {
				// Success and error both go on to the sign-in screen. A failed URL lookup still
				// falls back to the login type that is already stored.
				mOtdsController.getOtdsLoginUrl(new OtdsController.LoginUrlCallback() {	
					@Override
					public void onRequestComplete() {
						showSignInScreen(calculateSignInScreen());	
					}
					
					@Override
					public void onRequestError() {
						showSignInScreen(calculateSignInScreen());	
					}
				});
			} else {
				//Server could not be reached, so set login type to offline.
				mSessionController.setLoginType("offline");
				showSignInScreen(calculateSignInScreen());
			}
		} else {
			goToServerPage();
		}
	}
	
	public enum SignInScreen {
		SERVER,
		LEGACY,
		OTDS,
		OFFLINE,
		ANONYMOUS,
		OAUTH,
		UNDETERMINED
	}
	
	/* Determines which signin screen to show from the server address, login type and offline state.
	 */
	public SignInScreen calculateSignInScreen() {
		DebugLog.d(TAG, "Using " + mSessionController.getLoginType() + " login");
		// Order matters. A missing server address wins over everything else, and anonymous is
		// checked before offline, so an anonymous login never asks for a PIN. Offline without a
		// permitted, set-up PIN, or an unknown login type, returns UNDETERMINED, which shows the
		// error with Retry.
		if (!mPrefsController.hasPref("ServerAddress")) {			
			return SignInScreen.SERVER;
		}else if ("anonymous".equals(mSessionController.getLoginType())) {			
			return SignInScreen.ANONYMOUS;
		}else if ("offline".equals(mSessionController.getLoginType()) || mSessionController.isWorkingOffline()) {	
			if (offlineAvailable()) {				
				return SignInScreen.OFFLINE;
			}else{
				return SignInScreen.UNDETERMINED;
			}
		} else {
			if ("normal".equals(mSessionController.getLoginType())) {				
				return SignInScreen.LEGACY;
			}else if ("otds".equals(mSessionController.getLoginType())) {				
				return SignInScreen.OTDS;
			}else if ("oauth2".equals(mSessionController.getLoginType())) {				
				return SignInScreen.OAUTH;
			}
		}
		return SignInScreen.UNDETERMINED;
	}

	/* Opens the appropriate signin screen given the signInType.
	 */
	private void showSignInScreen(SignInScreen signInType) {
		if (SignInScreen.SERVER.equals(signInType)) {
			goToServerPage();
		} else if (SignInScreen.ANONYMOUS.equals(signInType)) {
			doAnonymousSignIn();
		} else if (SignInScreen.LEGACY.equals(signInType)) {
			goToSignInScreen();
		} else if (SignInScreen.OTDS.equals(signInType)) {
			goToOtdsSigninScreen();
		} else if (SignInScreen.OAUTH.equals(signInType)) {
			tryAutoAuthenticate();
		} else if (SignInScreen.OFFLINE.equals(signInType)) {
			goToPinSigninScreen();
		} else {
			showErrorMessage();
		}
	}

	private void goToSettingsPage() {
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivityForResult(intent, SETTINGS_SCREEN, null);
	}

	private void goToServerPage() {
		Intent intent = new Intent(this, ServerActivity.class);
		startActivityForResult(intent, SERVER_SCREEN, null);
	}
	
	private void goToSignInScreen() {
		Intent intent = new Intent(this, LoginActivity.class);
		startActivityForResult(intent, NORMAL_LOGIN, null);
	}

	private void goToOtdsSigninScreen() {

		// Cookies are cleared before the web sign-in opens so that it starts without cookies from
		// an earlier session.
		mSessionController.clearCookies();
		
		Intent intent = new Intent(this, OtdsWebViewActivity.class);
		startActivityForResult(intent, OTDS_LOGIN, null);
	}

	private void goToPinSigninScreen() {
		Intent intent = new Intent(this, PinSignInActivity.class);
		startActivityForResult(intent, OFFLINE_LOGIN, null);
	}

	private void goToPinSetupScreen() {
		Intent intent = new Intent(AWContainerApp.Application, PinSetupActivity.class);					
		startActivityForResult(intent, PIN_SETUP_SCREEN, null);
	}
	
	private void goToConcurrentSessionScreen() {
		// ConcurrentSessionActivity is started without a result, so this static callback is its
		// only way back. Continuing repeats the profile request.
		ConcurrentSessionActivity.mConcurrentTaskCallback = new ConcurrentSessionActivity.ConcurrentSessionTaskCallback() {

			@Override
			public void onContinue() {
				getUserProfile();
			}			
			
		};
		
		final Intent intent = new Intent(this, ConcurrentSessionActivity.class);
		startActivity(intent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Branch order matters. The wipe and PIN setup results are handled whatever the result
		// code is. A cancelled PIN sign-in shows the error instead of rechecking, and any other
		// cancel rechecks the session. The branches below that therefore see only results that
		// were not cancelled.
		if (requestCode == APP_WIPE_REQUEST){
			//app wipe dialog
			if (resultCode == RESULT_OK){
				//User has decided to continue using the app, continue startup
				storeUserData(mUserProfile);
				doPostSignInActions();
			}else{
				mSessionController.clearSession();
				mSessionController.setSessionState(SessionController.SessionState.LOGGEDOUT);
				showSignInScreen(calculateSignInScreen());
			}
		}else if (requestCode == PIN_SETUP_SCREEN){
			
			//User has come from the PIN setup screen, finish the startup process
			finishStartup();
		}else if (requestCode == OFFLINE_LOGIN && resultCode == RESULT_CANCELED) {
			
			//PIN sign in was cancelled, show the error message
			showErrorMessage();
		}else if (resultCode == RESULT_CANCELED){
			
			//Any other screen was cancelled, check the session again
			checkSession();
		} else if(requestCode == OTDS_LOGIN) {
			
			//Verify that we have a valid otdsTicket
			if ("otds".equals(mSessionController.getLoginType()))
				signInWithOTDSTicket();
			else if("oauth2".equals(mSessionController.getLoginType()))
				getUserProfile();
			else
				showErrorMessage();
		} else if(requestCode == NORMAL_LOGIN) {
			//Verify that we have a valid cookie
			getUserProfile();
		} else if (requestCode == OFFLINE_LOGIN) {			
			offlineStartup();
		} else if (requestCode == SETTINGS_SCREEN || requestCode == SERVER_SCREEN) {
			getSigninUrl();
			SessionController.getInstance().updateGatewayVersion();
		} else {
			// Generic error, so show the error message
			showErrorMessage();
		}
	}
	
	private void tryAutoAuthenticate()
	{
		// Refresh the sign in silently if possible, otherwise show the OTDS sign in screen.
		OtdsRefreshController oauthController = new OtdsRefreshController();
		// A refresh error falls back to the interactive OTDS sign-in rather than to the error
		// message.
		if (oauthController.canAutoAuthenticate())
		{
			oauthController.otdsRefreshLogin(new OtdsRefreshController.otdsRefreshCallback() {				

				@Override
				public void onRefreshError(String error) {
					goToOtdsSigninScreen();

				}

				@Override
				public void onRefreshComplete() {
					getUserProfile();
				}
			});
		}
		else
		{
			goToOtdsSigninScreen();
		}
	}
	
	/** This calls out to the server and requests a cookie to be set using the otds ticket that was retrieved from the otds webview login.
	 */
	private void signInWithOTDSTicket() {		
		mSessionController.doLogin(null, null, mSessionController.getLoginType(), new SessionController.NormalLoginCompleteCallback() {
			
			@Override
			public void onSuccess() {
				getUserProfile();
			}
			
			@Override
			public void onError(String error) {
				DebugLog.e(TAG, "Sign in with OTDS Ticket failed");
				showErrorMessage();
			}
		});
	}
	
	private void getUserProfile() {
		final UserProfileController userProfileController = new UserProfileController();
		String requestURL = userProfileController.getUserProfileUrl();
		
		userProfileController.requestUserProfile(requestURL, new UserProfileController.UserProfileControllerCallback() {
			@Override
			public void onSuccess(UserDataModel userProfile) {
				// A different user needs a wipe decision first. The profile is held in
				// mUserProfile until WipeActivity returns, and it is stored only if the result is
				// RESULT_OK.
				if (userProfileController.isDifferentUsername(mSessionController.getUsername(), userProfile)) {
					DebugLog.d(TAG, "Username is different");
					
					//Store the temporary user during app wipe so that if the user chooses to log-out we can revert back to old user.
					mUserProfile = userProfile;
					
					//We have a different username, show the app wipe dialog
					displayWipeDialog(userProfile);
				}else{
					storeUserData(userProfile);
					doPostSignInActions();
				}
			}
			@Override
			public void onError(String error) {
				// The concurrent-session error leads to that screen. Any other error shows the
				// error with Retry.
				if(error.equals(CONCURRENT_SESSION_ERROR)) {
					goToConcurrentSessionScreen();
				} else {
					showErrorMessage();
				}
				DebugLog.e(TAG, error);
			}
		});
	}

	private void storeUserData(UserDataModel userProfile) {
		
		// Store Full UserData in AWContainerApp
		AWContainerApp.mUserData = userProfile;
		
		// Store username in SessionController and first name in preferences
		mSessionController.setUsername(userProfile.userName);
		mPrefsController.setPrefString("firstName", userProfile.firstName);
	}

	private void displayWipeDialog(UserDataModel userProfile) {
		//Start wipe activity for result
		Intent wipeIntent = new Intent(this, WipeActivity.class);

		// The extras carry the current session's server address, tokens and expiry, as they are at
		// the time the wipe screen opens.
		wipeIntent.putExtra("wipeTrigger", "newuser");
		wipeIntent.putExtra("serverAddress", mServerController.getServer());
		wipeIntent.putExtra("otagtoken", mSessionController.getOtagToken());
		wipeIntent.putExtra("otdsticket", mSessionController.getOtdsTicket());
		wipeIntent.putExtra("oauthtoken", mSessionController.getAccessToken());
		wipeIntent.putExtra("oauthtokentype", mSessionController.getTokenType());
		wipeIntent.putExtra("oauthrefreshtoken", mSessionController.getRefreshToken());
		wipeIntent.putExtra("sessionexpiry", mSessionController.getSessionExpiry());
		wipeIntent.putExtra("previousUserName", userProfile.userName);

		startActivityForResult(wipeIntent, APP_WIPE_REQUEST);
	}

	private void offlineStartup() {
		//Load app list and notifications, but not remotewipe
		mAppListController.loadAppCacheList(new AppListController.AppListLoadCallback() {
			
			@Override
			public void onLoaded() {
				
				mAppListController.setCallback(null);
				
				//Once the app list has been loaded use the installed app list.
				mAppListController.useInstalledAppList();
				
				//Then load notifications
				mSessionController.loadNotifications(new NotificationsController.NotificationsLoadedCallback() {
					
					@Override
					public void onComplete() {
						finishStartup();
					}
					
					@Override
					public void onError() {
						finishStartup();	
					}
				});
			}
			
			@Override
			public void onError() {
				showErrorMessage();
			}
		});
	}

	private void doAnonymousSignIn() {
		doPostSignInActions();
	}

	/*
	 * Actions that are performed after any sign in, regardless of process.
	 */

	private void doPostSignInActions() {

		// Start OnWipeFromRecentService
		startService(new Intent(getBaseContext(), OnWipeFromRecentService.class));

		mSessionController.completeSigninProcess();

		mSessionController.sendClientProfile();

		// Set up auto logout
		new AutoLogoutController();

		//Load mdm
		mMdmPolicyController.doUpdate(new MDMPolicyController.MDMUpdateCallback() {
			@Override
			public void onSuccess() {
				mMdmRequestComplete = true;
				showNextPage();
			}

			@Override
			public void onError() {
				showErrorMessage();
			}
		});

		// Load apps
		beginAppListCollection();

		// Load notifications
		beginNotificationListCollection();

		performLoginSuccessAudit();

		// Check for updated components
		new ComponentInstallController().updateComponents();

		// If we don't have FCM token, try again
		if (!isFCMToken()) {
			AWContainerApp.Application.refreshGCMToken();
		}

	}

	private boolean isFCMToken() {
		return !StringUtil.isNullEmptyOrNullValue(AWContainerApp.mDeviceData.cloudPushKey);
	}

	private void beginAppListCollection() {

		// Load List of apps
		mAppListController.loadAppCacheList(new AppListController.AppListLoadCallback() {
			
			@Override
			public void onLoaded() {
				// Request App list from server
				mAppListController.requestGatewayAppList(new AppListController.AppListLoadCallback() {
					
					@Override
					public void onLoaded() {
						mAppListRequestComplete = true;
						showNextPage();
					}
					
					@Override
					public void onError() {
						showErrorMessage();
					}
				});
			}
			
			@Override
			public void onError() {
				showErrorMessage();
			}
		});
	}

	private void beginNotificationListCollection() {
		//Load notifications 
		mSessionController.loadNotifications(new NotificationsController.NotificationsLoadedCallback() {
			@Override
			public void onComplete() {
				mNotificationCacheLoaded = true;
				showNextPage();
			}
			
			@Override
			public void onError() {
				//Notifications were not loaded successfully so set notificationCacheLoaded to true anyway, else the startup will fail to continue.
				mNotificationCacheLoaded = true;
				showNextPage();
			}
		});
	}
	
	/**
	 * All three must be true. Each completion calls showNextPage, and only the last one to finish
	 * gets past the check.
	 */
	private boolean allRequestsComplete() {
		return mAppListRequestComplete && mMdmRequestComplete && mNotificationCacheLoaded;
	}

	private void showNextPage() {
		if (!allRequestsComplete()) {
			// Not all requests have been completed yet, so don't do anything
			return;
		}
		// The session is checked again because it may have become invalid while the loads ran. In
		// that case the sign-in flow starts over.
		if (mSessionController.isSessionValid()) {
			if (pinRequiresSetup()) {
				goToPinSetupScreen();
			} else {
				// When offline access is allowed, a stored PIN of any length other than 6 leads to
				// PIN setup. The default "not_set" has 7 characters, so a missing PIN always goes
				// to setup.
				if(mMdmPolicyDataModel.offlineAccessPermitted) {
					// Check if the user has set a PIN already, if not allow them to do so
					String pin = mPrefsController.getPrefString("encryptedPIN", "not_set");
					
					if(pin != null && pin.length() == 6) {
						// If we have a PIN and it's 6 characters in length then continue
						finishStartup();
						
					} else {
						// Show the new security update message and take the user to the create PIN screen
						showNewPINSetupSecurityUpdateAlert();
					}
					
				} else {
					finishStartup();
				}
			}
		} else {
			setContentView(R.layout.start_screen);
			initControls();
			
			getSigninUrl();
			SessionController.getInstance().updateGatewayVersion();
		}
	}
	
	private void showNewPINSetupSecurityUpdateAlert() {
		// Set up the builder
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(AWContainerApp.Application.getApplicationContext().getString(R.string.concurrent_session_set_offline_pin_security));
        
        // Create the button that continues to the PIN setup screen
        builder.setPositiveButton(AWContainerApp.Application.getApplicationContext().getString(R.string.error_dialog_dismiss), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	goToPinSetupScreen();
            }
        });
        
        // Create the dialog and show it
        builder.create().show();
	}

	private void finishStartup() {
		// The flag is reset because this instance can reach finishStartup again after a sign-in
		// screen returns.
		if (mFileLaunch) {
			// Set mFileLaunch to false, because after returning from signin, this variable will still be true.
			mFileLaunch = false;
			// If this activity was launched by fileReceiver, send a result instead of starting the base activity.
			setResult(Activity.RESULT_OK);
		} else {
			Intent intent = new Intent(this, AWContainerApp.Application.getBaseActivityClass());
			// The notification is marked read and its details are passed to the base activity only
			// when both the app name and the bundle are present.
			if (mLaunchApp != null && mLaunchBundle != null) {
				//If we need to launch an app, put extra info in the intent to finish startup and launch the app from the base activity
				markAsRead(mLaunchBundle);
				intent.putExtra("launch_app_name", mLaunchApp);
				intent.putExtra("notify_bundle", mLaunchBundle);
			}
			startActivity(intent);
			// Launch app if single app mode is disabled .
			if(mLaunchApp != null && !mAppConfig.isInSingleAppMode()) {
				launchRequestedApp();
			}
		}
		finish();
	}
	
	public void launchRequestedApp() {
		//If we have been launched from a notification, launch the app from the notification
		if(mLaunchApp != null) {
			if (mLaunchBundle != null) {
				//Mark the notification as read and launch the app with its bundle
				markAsRead(mLaunchBundle);
				mLauncher.launchApp(this, mLaunchApp, mLaunchBundle, null);
			}else {
				mLauncher.launchApp(this, mLaunchApp, null, null);
			}
			// Both fields are cleared after the launch, so a later call does nothing.
			mLaunchApp = null;
			mLaunchBundle = null;
		}
	}
	
	private void markAsRead(Bundle notificationBundle) {
		NotificationDataModel notificationData = new NotificationDataModel(notificationBundle);
		notificationData.read = true;
		mNotificationsController.addEvent(notificationData, true);
		// The notification's sequence number is recorded along with the read event.
		mNotificationsController.addGCMSeqNoToList(notificationData.seqNo);
	}

	private boolean pinRequiresSetup() {
		// Setup is needed only for a non-anonymous login where policy allows offline access and no
		// PIN is set up yet.
		if("anonymous".equals(mSessionController.getLoginType())) {
			//Anonymous login, regardless of pin so we don't need to set up a PIN
			return false;
		}
		else {		
			if(mMdmPolicyDataModel.offlineAccessPermitted) {
				if (!mPinController.isPinSetup()) {		
					//Offline access is permitted but the PIN is not set up, so we need to set up a PIN
					return true;

				}
			}
			return false;
		}
	}

	private boolean offlineAvailable() {
		return mMdmPolicyDataModel.offlineAccessPermitted && mPinController.isPinSetup();
	}
	
	/*
	 * This function will send audit events to the server when the user is 
	 * successfully logged on.
	 */
	private void performLoginSuccessAudit() {		
		//Audit login success
		String deviceManufacturer = mDevice.getManufacturer();
		String deviceModel = mDevice.getModel();
		// The device name is sent as "manufacturer model". For example, "Acme" and "X1" give "Acme
		// X1".
		String fullDeviceName = deviceManufacturer + " " + deviceModel;
		
		String eventMessage = String.format(getString(R.string.audit_user_login), mSessionController.getUsername(),fullDeviceName);
		AWContainerApp.mAuditRequestController.auditEvent(AuditRequestController.AuditEvent.UserLogin, eventMessage, null, null);
	}
}
