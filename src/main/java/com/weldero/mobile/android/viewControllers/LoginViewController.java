/*
 * Runs the login screen: it fills the username and password fields, enables the sign-in button
 * only when enough input is present, and submits the credentials to the shared session controller.
 * addEventListeners looks up the widgets and wires the key, text-change and click listeners.
 * refreshView reads those widget fields, so addEventListeners must run first. A button click
 * either hands off straight to the activity when a session is already logged in, or shows the
 * spinner and calls doLogin. On failure, doLogin's callback stores the error, records an audit
 * event and calls refreshView again to show it.
 */
package com.weldero.mobile.android.viewControllers;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.LoginActivity;
import com.weldero.mobile.android.activities.WipeActivity;
import com.weldero.mobile.android.appControllers.AuditRequestController;
import com.weldero.mobile.android.appControllers.ServerController;
import com.weldero.mobile.android.appControllers.SessionController;
import com.weldero.mobile.android.views.StylableEditText;

import org.apache.cordova.device.Device;

public class LoginViewController extends ViewController
{
	/**
	 * Supplies string resources, settings navigation and the onLoginComplete hand-off.
	 */
	private LoginActivity mActivity;
	private ProgressBar mWaitSpinner = null;
	private StylableEditText mUserNameInput = null;
	private StylableEditText mPasswordInput = null;

	private ImageView mUserNameClear = null;
	private ImageView mPasswordClear = null;
	private LinearLayout mErrorContainer = null;

	private Button mLoginButton = null;
	private TextView mErrorMessage = null;
	/**
	 * Message from the last failed login; an empty string makes refreshView hide the error
	 * container.
	 */
	private String mDisplayableError = "";

	private Device mDevice = new Device();
    /**
     * Set once a text change inserts characters into the password field; while set, refreshView
     * keeps the password instead of clearing it.
     */
    private boolean mTypedPassword = false;
    /**
     * Set once the username is typed or prefilled from the session; while set, refreshView leaves
     * the username field and its focus alone.
     */
    private boolean mTypedName = false;

	private WipeActivity mWipeActivity;

	/**
	 * An empty server address keeps the sign-in button disabled.
	 */
	private ServerController mServerController = new ServerController();

	public LoginViewController(LoginActivity activity, ViewGroup theView)
	{
		this.mActivity = activity;

		bindToView(theView);
	}

	@Override
	public void refreshView()
	{
		AWContainerApp.mSessionController.getSessionState();

		ViewGroup passwordGroup = (ViewGroup) mView.findViewById(R.id.login_password_group);
		ImageView combinedImage = (ImageView) mView.findViewById(R.id.login_combined_image);
		ImageView brandImage = (ImageView) mView.findViewById(R.id.login_brand_image);
		TextView appName = (TextView) mView.findViewById(R.id.login_app_name);

		// A combined image replaces the separate brand image and heading text.
		if (AWContainerApp.appConfig.getLoginUseCombinedImage())
		{
			brandImage.setVisibility(View.GONE);
			appName.setVisibility(View.GONE);
			if (combinedImage != null) // only if layout includes it
				combinedImage.setVisibility(View.VISIBLE);
		}
		else
		{
			appName.setText(AWContainerApp.appConfig.getLoginHeading());
			brandImage.setVisibility(View.VISIBLE);
			appName.setVisibility(View.VISIBLE);
			if (combinedImage != null)
				combinedImage.setVisibility(View.GONE);
		}

		passwordGroup.setVisibility(View.VISIBLE);
		mPasswordInput.setVisibility(View.VISIBLE);
        mUserNameInput.setVisibility(View.VISIBLE);

        // Only prefills when the user has not typed a name, so a refresh after a failed login
        // keeps what was entered; a stored username moves focus straight to the password.
        if (!mTypedName)
        {
			if (AWContainerApp.mSessionController.isUsernameSet())
			{
				mUserNameInput.setText(AWContainerApp.mSessionController.getUsername());
				mTypedName = true;
				mPasswordInput.requestFocus();

			}
			else
			{
				mUserNameInput.setText("");
                mTypedName = false;
				mUserNameInput.requestFocus();
			}
        }

        // A refresh clears the password unless the user has typed one.
        if (!mTypedPassword)
            mPasswordInput.setText("");

		configureLoginButton();

		mWaitSpinner.setVisibility(View.INVISIBLE);

		if (mDisplayableError.equals(""))
			mErrorContainer.setVisibility(View.INVISIBLE);
		else
		{
			mErrorMessage.setText(mDisplayableError);
			mErrorContainer.setVisibility(View.VISIBLE);
		}

        // Called on every refresh; each call replaces the editor-action listeners set by the
        // previous call.
        setKeyboardAction();
	}

	/**
	 * Enables sign-in only when the username is non-empty, the password is non-empty or the
	 * session is already signed in online, and a server is set. For example, name "ann", empty
	 * password and signed in online enables it; the same input offline disables it.
	 */
	private void configureLoginButton()
	{
		boolean state = true;
		
		int userNameLen = mUserNameInput.getText().toString().length();
		if (userNameLen == 0)
			state = false;
		else
		{
			int pswdLen = mPasswordInput.getText().toString().length();
			
			if (!(pswdLen > 0 || AWContainerApp.mSessionController.isSignedInOnline()))
				state = false;
		}
		
		int serverLen = mServerController.getServer().length();
		if (serverLen == 0)
			state = false;
		
		if (mActivity != null)
			mLoginButton.setText(mActivity.getResources().getString(R.string.login_signin));

		mLoginButton.setEnabled(state);
	}

	@Override
	protected void addEventListeners()
	{
		ImageButton settingsButton = (ImageButton) mView.findViewById(R.id.login_settings);

		mWaitSpinner = (ProgressBar) mView.findViewById(R.id.login_spinner);
		mUserNameInput = (StylableEditText) mView.findViewById(R.id.login_userid);
		mPasswordInput = (StylableEditText) mView.findViewById(R.id.login_password);
		mLoginButton = (Button) mView.findViewById(R.id.login_button);
		mErrorMessage = (TextView) mView.findViewById(R.id.login_error);
		mErrorContainer = (LinearLayout) mView.findViewById(R.id.login_error_container);

		mUserNameClear = (ImageView) mView.findViewById(R.id.login_username_clear);
		mPasswordClear = (ImageView) mView.findViewById(R.id.login_password_clear);

		// Acts on key-up only. While signed in online, Enter submits and any other key logs off,
		// so an edited username cannot reuse the old session. Offline, Enter just moves to the
		// password field. Returning true consumes the Enter key.
		mUserNameInput.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				if (event.getAction() == KeyEvent.ACTION_UP)
				{
					
					if (AWContainerApp.mSessionController.isSignedInOnline())
					{
						if (keyCode == KeyEvent.KEYCODE_ENTER)
						{
							mLoginButton.performClick();
							return true;
						}
						else
						{
							// sign off and show the password field again
							// so the user can type new credentials
							AWContainerApp.mSessionController.doLogoff();
							mPasswordInput.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (keyCode == KeyEvent.KEYCODE_ENTER)
						{
                            mPasswordInput.requestFocus();
                            return true;
                        }
					}
				}
				
				return false;
			}
		});
		
        mUserNameInput.setTextChangeListener(new StylableEditText.TextChangeListener()
        {
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                configureLoginButton();

				// count is the number of characters this change inserted. A deletion gives 0,
				// which hides the clear icon but leaves mTypedName set.
				if (count > 0)
				{
					mUserNameClear.setVisibility(View.VISIBLE);
					mTypedName = true;
				}
				else
				{
					mUserNameClear.setVisibility(View.GONE);
				}
            }
        });
		
		mPasswordInput.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				if (event.getAction() == KeyEvent.ACTION_UP)
				{
					if (keyCode == KeyEvent.KEYCODE_ENTER)
					{
                        // Enter is always consumed, but it submits only after both fields have
                        // been typed into and the button is enabled.
                        if (mTypedName && mTypedPassword && mLoginButton.isEnabled())
                            mLoginButton.performClick();

						return true;
					}
				}
				return false;
			}
		});
		
        mPasswordInput.setTextChangeListener(new StylableEditText.TextChangeListener()
        {
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
                configureLoginButton();

				if (count > 0)
				{
					mPasswordClear.setVisibility(View.VISIBLE);
					mTypedPassword = true;
				}
				else
				{
					mPasswordClear.setVisibility(View.GONE);
				}

			}
		});


		mLoginButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// An existing, non-reauthenticating login skips doLogin and goes straight to the
				// activity.
				if (!AWContainerApp.mSessionController.isReauthenticating()
						&& AWContainerApp.mSessionController.getSessionState() == SessionController.SessionState.LOGGEDIN)
				{
					onLogin();
					return;
				}
				// otherwise show the spinner and start the login
				mWaitSpinner.setVisibility(View.VISIBLE);
				completeLogin();
			}
		});
		
		mUserNameClear.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mUserNameInput.setText("");
			}
		});
		
		mPasswordClear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mPasswordInput.setText("");
			}
		});

		settingsButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				mActivity.goToSettingsPage();
			}
		});

		// INVISIBLE rather than GONE keeps the logo's space in the layout.
		int visibility = AWContainerApp.appConfig.isShowLoginLogo() ? View.VISIBLE : View.INVISIBLE;

		mView.findViewById(R.id.login_poweredby).setVisibility(visibility);
		mView.findViewById(R.id.login_aw_logo).setVisibility(visibility);

		showKeyboardForView(mUserNameInput);
		showKeyboardForView(mPasswordInput);
	}

	/**
	 * Sends the current field text with the session's login type. The error path stores the
	 * message, audits it and refreshes the screen to show it.
	 */
	private void completeLogin()
	{
		AWContainerApp.mSessionController.doLogin(mUserNameInput.getText().toString(), mPasswordInput.getText().toString(),
				AWContainerApp.mSessionController.getLoginType(), new SessionController.NormalLoginCompleteCallback()
		{
			public void onSuccess()
			{
				onLogin();
			}

			public void onError(String errorMessage)
			{
				mDisplayableError = errorMessage;
				performLoginFailureAuditForNONOTDS();
				refreshView();
			}
		}
		);
	}

	private void onLogin()
	{
		mActivity.onLoginComplete();
	}

	/**
	 * Finds the same input fields through the activity rather than mView. Done on the username
	 * moves focus and returns false, so default handling continues. Done on the password clears
	 * focus, submits if enabled and consumes the action.
	 */
	private void setKeyboardAction()
    {
		EditText userName=(EditText)mActivity.findViewById(R.id.login_userid);
		userName.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{

				if(actionId == EditorInfo.IME_ACTION_DONE)
				{

					mPasswordInput.requestFocus();
				}

				return false;
			}

		});

        EditText editText = (EditText) mActivity.findViewById(R.id.login_password);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean handled = false;
				if(actionId == EditorInfo.IME_ACTION_DONE)
				{

					mPasswordInput.clearFocus();

					if (mLoginButton.isEnabled())
						mLoginButton.performClick();
					handled = true;
				}

				return handled;
			}

		});
    }

	/**
	 * Formats the failure audit text from a string resource, using the session's stored username
	 * rather than the typed text, plus the device manufacturer and model joined by a space.
	 */
	private void performLoginFailureAuditForNONOTDS()
	{
		String modelname = mDevice.getManufacturer() + " " + mDevice.getModel();

		String auditDetail = String.format(mActivity.getResources().getString(R.string.audit_login_failure),
			AWContainerApp.mSessionController.getUsername(), modelname);

		AWContainerApp.mAuditRequestController.auditEvent(AuditRequestController.AuditEvent.LoginFailure, auditDetail, null, null);
	}
 
}
