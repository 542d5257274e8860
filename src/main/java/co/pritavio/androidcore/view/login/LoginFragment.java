package co.pritavio.androidcore.view.login;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import co.pritavio.androidcore.AuthCallback;
import co.pritavio.androidcore.ColorHelper;
import co.pritavio.androidcore.Log;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.Utils;
import co.pritavio.androidcore.model.Credentials;
import co.pritavio.androidcore.model.ErrorBody;
import co.pritavio.androidcore.model.parser.GsonHelper;
import co.pritavio.androidcore.model.tenant.ApplicationVersion;
import co.pritavio.androidcore.model.tenant.ApplicationVersionsResponse;
import co.pritavio.androidcore.model.tenant.SSOListResponse;
import co.pritavio.androidcore.model.user.ChangeSettingsRequest;
import co.pritavio.androidcore.model.user.TokenResponse;
import co.pritavio.androidcore.model.user.TokenResponseMFA;
import co.pritavio.androidcore.model.user.User;
import co.pritavio.androidcore.model.user.UserResponse;
import co.pritavio.androidcore.view.HomeActivity;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;

import java.io.IOException;
import java.util.Locale;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Provides the login UI, allowing the user to authenticate against the app server.
 */
public class LoginFragment extends BaseLoginFragment {

  /**
   * Indicates whether we need to login as a guest user.
   */
  private static final String ARG_GUEST_LOGIN = "LoginFragment.GuestLogin";
  /**
   * When using this fragment to do automatic login, the username we should use to login.
   */
  private static final String ARG_USERNAME = "LoginFragment.Username";
  /**
   * When using this fragment to do automatic login, the password we should use to login.
   */
  private static final String ARG_PASSWORD = "LoginFragment.Password";
  /**
   * When using this fragment to do automatic login, whether to check if the user is logged into MFA.
   */
  private static final String ARG_POST_MFA = "LoginFragment.PostMFA";
  private static final String TAG = LoginFragment.class.getName();

  private TextInputEditText mUsernameView;
  private TextInputEditText mPasswordView;
  private TextView mCreateAccountView;
  private TextView mForgotPasswordView;
  private Button mLoginButton;
  private boolean mLoggingIn;

  public static LoginFragment newInstance() {
    return new LoginFragment();
  }

  /**
   * Construct a new instance of this class for logging in as a guest user.
   *
   * @return the new instance
   */
  public static LoginFragment newInstance(boolean guestLogin) {
    LoginFragment fragment = new LoginFragment();
    Bundle args = new Bundle();
    args.putBoolean(ARG_GUEST_LOGIN, guestLogin);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Construct a new instance of this class for automatically logging in with the given
   * username and password. If postMFA is true, don't login but instead check if the user is
   * already logged in through MFA.
   *
   * @param username the username to login with
   * @param password the password to login with
   * @param postMFA  whether or not we're logging in here after the multi-factor authentication
   *                 prompting being completed
   * @return the new instance
   */
  public static LoginFragment newInstance(String username, String password, boolean postMFA) {
    LoginFragment fragment = new LoginFragment();
    Bundle args = new Bundle();
    args.putString(ARG_USERNAME, username);
    args.putString(ARG_PASSWORD, password);
    args.putBoolean(ARG_POST_MFA, postMFA);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View view = inflater.inflate(R.layout.fragment_login, container, false);
    // Set click handler for forgot password text
    mForgotPasswordView = view.findViewById(R.id.forgot_username);
    mForgotPasswordView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showForgotPasswordDialog();
      }
    });
    // Set click handler to create new account
    mCreateAccountView = view.findViewById(R.id.create_account_button);
    mCreateAccountView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        mListener.onAnonymousOnboardingValidated();
      }
    });
    mUsernameView = view.findViewById(R.id.username);
    mPasswordView = view.findViewById(R.id.password);
    mLoginButton = view.findViewById(R.id.login_button);
    mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
        if ((id == getResources().getInteger(R.integer.login_ime_id) || id == EditorInfo.IME_NULL) &&
            (keyEvent == null || keyEvent.getAction() == KeyEvent.ACTION_DOWN)) {
          attemptLogin();
          return true;
        }
        return false;
      }
    });
    mLoginButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        attemptLogin();
      }
    });

    // If app onboarding is not enabled, hide the create account button
    if (!mPrefs.getConfig().application.app_onboarding_enabled) {
      mCreateAccountView.setVisibility(View.GONE);
    }

    // If we have an api token, we might be able to fetch the basic user info and move on, unless
    // the arguments below say how to log in (else both would log in and navigate).
    if (mPrefs.getApiToken() != null && getArguments() == null) {
      if (mPrefs.getApiToken().expires_in != 0) {
        // Attempt to login here so we get a new api token.
        login();
      } else {
        getUser();
      }
    }

    // If we start this fragment for purposes of validating renewed info
    // or automatic login attempt, set the user name and password to what
    // was passed to the fragment, and login.
    Bundle args = getArguments();
    if (args != null) {
      if (!TextUtils.isEmpty(args.getString(ARG_USERNAME, ""))) {
        mUsernameView.setText(args.getString(ARG_USERNAME));
        mPasswordView.setText(args.getString(ARG_PASSWORD));
        if (args.getBoolean(ARG_POST_MFA)) {
          getUser();
        } else {
          login();
        }
      } else if (args.getBoolean(ARG_GUEST_LOGIN)) {
        if (mPrefs.isBaseApp()) {
          baseAppLogin();
        } else {
          fetchApplication(true);
        }
      }
    }

    Utils.setColors(getActivity(), mProgressDialog, mUsernameView, mPasswordView,
        mForgotPasswordView, mLoginButton, mCreateAccountView);

    return view;
  }

  /**
   * Validate all inputs and start authentication process.
   */
  private void attemptLogin() {
    // If login already in progress, just return.
    if (mLoggingIn) {
      return;
    }
    // Hide the keyboard.
    Utils.hideKeyboard(mPasswordView);
    // Validate all inputs
    boolean valid = true;
    if (TextUtils.isEmpty(mUsernameView.getText().toString())) {
      Snackbar.make(mParentContainer, R.string.error_username_required, Snackbar.LENGTH_SHORT).show();
      valid = false;
    } else if (TextUtils.isEmpty(mPasswordView.getText().toString())) {
      Snackbar.make(mParentContainer, R.string.error_password_required, Snackbar.LENGTH_SHORT).show();
      valid = false;
    }
    if (valid) {
      login();
    }
  }

  /**
   * Logs in with the built-in demo account, then fetches the guest application.
   */
  private void baseAppLogin() {
    Credentials credentials = new Credentials("demo_user", "DEMO_PASSWORD_PLACEHOLDER");
    Call<ResponseBody> call = mUserService.getToken(
        credentials.getBasicAuth(), mPrefs.getConfig().tenant_id, mPrefs.getTokenRequest());
    mCalls.add(call);
    call.enqueue(new Callback<ResponseBody>() {
      @Override
      public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        if (response.isSuccessful()) {
          try {
            TokenResponse token = GsonHelper.getInstance()
                .getObjectFromJson(response.body().string(), TokenResponse.class);
            if (token != null) {
              mPrefs.setApiToken(token);
              fetchApplication(true);
            } else {
              Snackbar.make(mParentContainer, R.string.error_generic, Snackbar.LENGTH_SHORT).show();
            }
          } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            Snackbar.make(mParentContainer, R.string.error_generic, Snackbar.LENGTH_SHORT).show();
          }
        } else {
          Snackbar.make(mParentContainer, R.string.error_generic, Snackbar.LENGTH_SHORT).show();
        }
      }
      @Override
      public void onFailure(Call<ResponseBody> call, Throwable t) {
        Log.e(TAG, t.getMessage());
        Snackbar.make(mParentContainer, R.string.error_generic, Snackbar.LENGTH_SHORT).show();
      }
    });
  }

  /**
   * Display the forgot username / forgot password choice.
   */
  private void showForgotPasswordDialog() {
    final AlertDialog.Builder optionBuilder = new AlertDialog.Builder(getActivity(), R.style.DialogThemeTitle);
    optionBuilder.setTitle(R.string.forgot_username_or_password);
    ArrayAdapter<String> choiceAdapter = new ArrayAdapter<String>(getActivity(), R.layout.item_choice) {
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        TextView item = (TextView) super.getView(position, convertView, parent);
        item.setTextColor(ColorHelper.improvedTextColorContrast(getActivity()));
        return item;
      }
    };
    choiceAdapter.add(getString(R.string.forgot_username_option));
    choiceAdapter.add(getString(R.string.forgot_password_option));
    optionBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int i) {
        optionBuilder.setCancelable(true);
      }
    });
    optionBuilder.setAdapter(choiceAdapter, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int i) {
        ForgotPasswordDialog f = new ForgotPasswordDialog();
        Bundle args = new Bundle();
        args.putString(ForgotPasswordDialog.ARG_MESSAGE,
            getString(i == 0 ? R.string.forgot_username_message : R.string.forgot_password_message));
        args.putString(ForgotPasswordDialog.ARG_HINT,
            getString(i == 0 ? R.string.hint_email : R.string.hint_username));
        args.putString(ForgotPasswordDialog.ARG_EMPTY_ERROR,
            getString(i == 0 ? R.string.error_email_required : R.string.error_username_required));
        f.setArguments(args);
        f.show(getFragmentManager(), "forgot_password");
      }
    });
    final AlertDialog optionDialog = optionBuilder.create();
    optionDialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialog) {
        optionDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
            .setTextColor(ColorHelper.improvedTextColorContrast(getActivity()));
      }
    });
    optionDialog.show();
  }

  /**
   * Attempt login with username and password.
   */
  private void login() {
    String username = mUsernameView.getText().toString();
    String password = mPasswordView.getText().toString();
    mProgressDialog.setMessage(getString(R.string.logging_in));
    mProgressDialog.show();
    // If we have a password stored, try that first at re-authenticating the user.
    if (!TextUtils.isEmpty(mPrefs.getPassword())) {
      username = mPrefs.getUser().username;
      password = mPrefs.getPassword();
    }
    final Credentials creds = new Credentials(username, password);
    Call<ResponseBody> call = mUserService.getToken(
        creds.getBasicAuth(), mPrefs.getConfig().tenant_id, mPrefs.getTokenRequest());
    mCalls.add(call);
    mLoggingIn = true;
    call.enqueue(new Callback<ResponseBody>() {
      @Override
      public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        mLoggingIn = false;
        try {
          mPrefs.clearPassword();
          if (response.code() == 403) {
            handleError(getString(R.string.error_invalid_credentials));
          } else if (response.isSuccessful()) {
            TokenResponse token = GsonHelper.getInstance()
                .getObjectFromJson(response.body().string(), TokenResponse.class);
            if (token != null) {
              // See if we need to prompt for email address
              if (token.contact != null && !token.contact.contains("email")) {
                mProgressDialog.dismiss();
                mListener.setCredentials(creds.username, creds.password);
                mListener.onEmailRequired();
              } else {
                mPrefs.setApiToken(token);
                getUser();
              }
            } else {
              mAnalytics.sendLoginErrorEvent();
              handleError(getString(R.string.error_generic));
            }
          } else if (response.errorBody() != null) {
            String json = response.errorBody().string();
            // If the error is an MFA enabled error, handle accordingly.
            if (json.contains("MFA_ENABLED")) {
              TokenResponseMFA mfaToken = GsonHelper.getInstance()
                  .getObjectFromJson(json, TokenResponseMFA.class);
              if (mfaToken != null) {
                mProgressDialog.dismiss();
                mListener.setCredentials(creds.username, creds.password);
                if (!mfaToken.mfa.methods.contains("email")) {
                  mListener.onEmailRequired();
                } else {
                  mPrefs.setMFASettings(mfaToken.mfa);
                  mListener.onMFARequired();
                }
              } else {
                mAnalytics.sendLoginErrorEvent();
                Log.e(TAG, "error while attempting to get API token: " + json);
                handleError(getString(R.string.error_generic));
              }
            } else {
              mAnalytics.sendLoginErrorEvent();
              Log.e(TAG, "error while attempting to get API token: " + json);
              handleError(getString(R.string.error_generic));
            }
          }
        } catch (IOException e) {
          Log.e(TAG, e.getMessage());
          handleError(getString(R.string.error_generic));
        }
      }

      @Override
      public void onFailure(Call<ResponseBody> call, Throwable t) {
        mLoggingIn = false;
        mPrefs.clearPassword();
        postLoginNavigation();
        Log.e(TAG, t.getMessage());
      }

      /**
       * If we failed to get a token, don't bother storing one. Show an error and redisplay the
       * login screen.
       *
       * @param error the error message to display
       */
      private void handleError(String error) {
        mPrefs.removeApiToken();
        loginFailure(error);
      }
    });
  }

  /**
   * Fetches the user info and ensures that the locale is correctly set for the user.
   */
  private void getUser() {
    Call<ResponseBody> call = mUserService.getUser(mPrefs.getApiToken().getTokenForAuthorization());
    mCalls.add(call);
    call.enqueue(new AuthCallback(getActivity()) {
      @Override
      public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
        // If we got valid user info, store it and check the locale
        try {
          UserResponse userResponse = GsonHelper.getInstance()
              .getObjectFromJson(response.body().string(), UserResponse.class);
          if (userResponse != null && !userResponse.users.isEmpty()) {
            User user = userResponse.users.get(0);
            if (mPrefs.getUser() == null) {
              mAnalytics.sendLoginEvent(user.id);
            }
            mPrefs.setUser(user);
            PreferenceManager.setDefaultValues(getActivity(),  R.xml.prefs, true);
            String locale = Utils.toBcp47LanguageCode(Locale.getDefault());
            if (!locale.equals(user.locale)) {
              changeUserSettings(locale);
            } else {
              getSSOList();
            }
          }
        } catch (IOException e) {
          Log.e(TAG, e.getMessage());
          loginFailure(getString(R.string.error_generic));
        }
      }

      @Override
      public void onFail(Call<ResponseBody> call, ErrorBody errorBody, Throwable t) {
        Log.e(TAG, "unable to get user: " + t.getMessage());
        postLoginNavigation();
      }
    });
  }

  /**
   * The device's locale doesn't match the user's settings in the app server, so change it.
   *
   * @param deviceLocale the changed locale to store with the user
   */
  private void changeUserSettings(String deviceLocale) {
    ChangeSettingsRequest request = new ChangeSettingsRequest();
    request.locale = deviceLocale;
    Call<ResponseBody> call = mUserService.changeSettings(
        mPrefs.getApiToken().getTokenForAuthorization(), request);
    mCalls.add(call);
    call.enqueue(new AuthCallback(getActivity()) {
      @Override
      public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
        getSSOList();
      }
      @Override
      public void onFail(Call<ResponseBody> call, ErrorBody errorBody, Throwable t) {
        Log.e(TAG, "error updating user settings: " + t.getMessage());
        // Continue with the locale unchanged.
        getSSOList();
      }
    });
  }

  private void getSSOList() {
    Call<ResponseBody> call = mUserService.getSSOs(mPrefs.getApiToken().getTokenForAuthorization());
    mCalls.add(call);
    call.enqueue(new AuthCallback(getActivity()) {
      @Override
      public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
        try {
          SSOListResponse ssoListResponse = GsonHelper.getInstance()
              .getObjectFromJson(response.body().string(), SSOListResponse.class);
          if (ssoListResponse != null && ssoListResponse.sso_configs != null
              && !ssoListResponse.sso_configs.isEmpty()) {
            mPrefs.saveSSOList(ssoListResponse.sso_configs);
          }
        } catch (IOException e) {
          Log.e(TAG, e.getMessage());
        }
        // Ready to start app.
        fetchApplication(false);
      }
      @Override
      public void onFail(Call<ResponseBody> call, ErrorBody errorBody, Throwable t) {
        Log.e(TAG, "error getting SSOList from API: " + t.getMessage());
        // Continue without the SSO list.
        fetchApplication(false);
      }
    });
  }

  /**
   * Check to see if we have the latest application. We'll download the latest if the version
   * or hash doesn't match.
   *
   * @param guestMode we should only show things marked for guest mode access.
   */
  private void fetchApplication(final boolean guestMode) {
    mPrefs.setGuestMode(guestMode);
    Call<ResponseBody> call;
    if (guestMode) {
      String locale = Utils.toBcp47LanguageCode(Locale.getDefault());
      call = mUserService.getPublicApplication(mPrefs.getConfig().tenant_id, locale);
    } else {
      call = mUserService.getApplication(mPrefs.getApiToken().getTokenForAuthorization());
    }
    mCalls.add(call);
    call.enqueue(new AuthCallback(getActivity()) {
      @Override
      public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
        try {
          ApplicationVersionsResponse applicationResponse = GsonHelper.getInstance()
              .getObjectFromJson(response.body().string(), ApplicationVersionsResponse.class);
          if (applicationResponse != null && !applicationResponse.applications.isEmpty()) {
            ApplicationVersion currentApp = applicationResponse.applications.get(0);
            // If we aren't getting a new application, just continue to a startup activity.
            if (currentApp.version == mPrefs.getApplicationVersion() &&
                currentApp.hash.equals(mPrefs.getUserApplicationHash())) {
              Log.d(TAG, String.format("Application version still %d.", currentApp.version));
              postLoginNavigation();
            } else {
              Log.d(TAG, String.format("Application version updated from %d to %d.",
                  mPrefs.getApplicationVersion(), currentApp.version));
              new DownloadAndSanitizeApplicationTask(getActivity(), guestMode) {
                @Override
                protected void onPostExecute(Void param) {
                  postLoginNavigation();
                }
              }.execute(currentApp);
            }
            mPrefs.setContentRefreshTime();
          }
        } catch (IOException e) {
          Log.e(TAG, e.getMessage());
          loginFailure(getString(R.string.error_generic));
        }
      }

      @Override
      public void onFail(Call<ResponseBody> call, ErrorBody errorBody, Throwable t) {
        Log.e(TAG, "unable to fetch application: " + t.getMessage());
        postLoginNavigation();
      }
    });
  }

  /**
   * Our login failed. Remove all saved credentials.
   */
  private void loginFailure(String error) {
    Snackbar.make(mParentContainer, error, Snackbar.LENGTH_SHORT).show();
    mPrefs.logout();
    mProgressDialog.dismiss();
    mListener.onAutoLoginFailed();
  }

  /**
   * Handles post login navigation.
   */
  private void postLoginNavigation() {
    mProgressDialog.dismiss();
    if (mPrefs.getApplication() != null) {
      if (mPrefs.getHomePage() != null) {
        startActivity(HomeActivity.newIntent(getActivity()));
        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        getActivity().finish();
      } else {
        Log.e(TAG, String.format("no home page set for application version %d",
            mPrefs.getApplicationVersion()));
        mListener.showRetry();
      }
    } else {
      Snackbar.make(mParentContainer, R.string.error_generic, Snackbar.LENGTH_SHORT).show();
    }
  }

}
