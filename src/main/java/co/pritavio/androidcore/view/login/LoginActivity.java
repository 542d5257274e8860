/*
 * Serves as the one LoginEventInterface for its fragments. Each event callback answers by swapping
 * a new fragment into fragment_container. Credentials and onboarding info set by one screen are
 * read back by later screens through the getters. These fields live only in this activity instance
 * and are not saved to instance state, so they are null after the activity is recreated. The start
 * screen and the reset dialog are added only on a first creation; after recreation the fragment
 * manager restores them.
 */
package co.pritavio.androidcore.view.login;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.model.Credentials;
import co.pritavio.androidcore.model.user.GetOnboardingInfoResponse;
import co.pritavio.androidcore.view.custom.MyDialog;

import com.google.android.material.snackbar.Snackbar;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;

/**
 * The launcher. It hosts the login screens in fragment_container, opening on the signup screen
 * (on the login screen when an API token is stored, which that screen resumes), and keeps the
 * credentials and onboarding info that the screens hand on. Started with a reset token
 * (ResetPasswordDialog.ARG_TOKEN), it shows the reset password dialog.
 */
public class LoginActivity extends AppCompatActivity
    implements LoginEventInterface, MyDialog.OnDialogResultListener {

  /**
   * Request code passed to the reset dialog so that onDialogResult can recognise its result.
   */
  private static final int REQUEST_CODE_RESET_PASSWORD = 1;

  static {
    // Runs once when the class is initialised, before any screen renders Iconify markup such as
    // {fa-lock}.
    Iconify.with(new FontAwesomeModule());
  }

  private Credentials mCredentials;
  private GetOnboardingInfoResponse.Onboarding mOnboardingInfo;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_login);
    // This guard keeps a recreated activity from stacking a second start screen or reopening the
    // dialog over the restored one.
    if (savedInstanceState == null) {
      show(PreferenceHelper.getInstance(this).getApiToken() != null
          ? LoginFragment.newInstance() : SignupFragment.newInstance());
      // A null extra means a normal launch without a reset token.
      String token = getIntent().getStringExtra(ResetPasswordDialog.ARG_TOKEN);
      if (token != null) {
        ResetPasswordDialog dialog = new ResetPasswordDialog();
        Bundle args = new Bundle();
        args.putString(ResetPasswordDialog.ARG_TOKEN, token);
        args.putInt(ResetPasswordDialog.ARG_REQUEST_CODE, REQUEST_CODE_RESET_PASSWORD);
        dialog.setArguments(args);
        // The tag reset_password names the dialog in the fragment manager. Its result returns
        // through onDialogResult with REQUEST_CODE_RESET_PASSWORD.
        dialog.show(getSupportFragmentManager(), "reset_password");
      }
    }
  }

  /**
   * Replace drops the current screen, and nothing is added to the back stack, so Back leaves the
   * activity. commitAllowingStateLoss lets a switch triggered by a late network callback go
   * through after state is saved; such a switch is lost if the activity is then restored.
   */
  private void show(Fragment fragment) {
    getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.fragment_container, fragment)
        .commitAllowingStateLoss();
  }

  @Override
  public void onDialogResult(int requestCode, boolean success, Intent data) {
    // A failed reset or another request code leaves the current screen in place. On success, data
    // must carry the username and the new password, which prefill the login screen.
    if (requestCode == REQUEST_CODE_RESET_PASSWORD && success) {
      show(LoginFragment.newInstance(data.getStringExtra(ResetPasswordDialog.EXTRA_USERNAME),
          data.getStringExtra(ResetPasswordDialog.EXTRA_NEW_PASSWORD), false));
    }
  }

  @Override
  public void onAnonymousOnboardingValidated() {
    show(LookupAnonymousUserFragment.newInstance());
  }

  @Override
  public void onLookupUserValidated(String onboardingCode) {
    // The onboarding code is not used; the login screen opens without arguments.
    show(LoginFragment.newInstance());
  }

  @Override
  public void onCreateUserValidated(String username) {
    show(LoginFragment.newInstance());
  }

  @Override
  public void onCreateUserSuccess() {
    show(LoginFragment.newInstance());
  }

  @Override
  public void sendMFA(String username) {
    // The username is not used; this opens the same MFA screen as onMFARequired.
    onMFARequired();
  }

  @Override
  public void onMFARequired() {
    // Always opens the MFA screen with the "email" choice.
    show(MFAVerifyFragment.newInstance("email"));
  }

  @Override
  public void onMFASent(String message) {
    // The snackbar attaches to the coordinator view, which activity_login must contain.
    Snackbar.make(findViewById(R.id.coordinator), message, Snackbar.LENGTH_LONG).show();
  }

  @Override
  public void onMFAVerified() {
    // setCredentials must have been called earlier in this activity instance, or mCredentials is
    // null here. This call passes true, where onEmailConfirmed passes false.
    show(LoginFragment.newInstance(mCredentials.username, mCredentials.password, true));
  }

  @Override
  public void onEmailRequired() {
    show(GetEmailFragment.newInstance());
  }

  @Override
  public void onEmailConfirmed(String email) {
    // The confirmed email is not used; only the stored credentials are passed on.
    show(LoginFragment.newInstance(mCredentials.username, mCredentials.password, false));
  }

  @Override
  public void onPasswordChanged() {
    show(LoginFragment.newInstance());
  }

  @Override
  public void onAutoLoginFailed() {
    show(LoginFragment.newInstance());
  }

  @Override
  public void showRetry() {
    show(LoginFragment.newInstance());
  }

  @Override
  public void setCredentials(String username, String password) {
    // Replaces any earlier pair. The pair is kept only in memory.
    mCredentials = new Credentials(username, password);
  }

  @Override
  public Credentials getCredentials() {
    return mCredentials;
  }

  @Override
  public GetOnboardingInfoResponse.Onboarding getOnboardingInfo() {
    return mOnboardingInfo;
  }

  @Override
  public void setOnboardingInfo(GetOnboardingInfoResponse.Onboarding onboardingInfo) {
    mOnboardingInfo = onboardingInfo;
  }
}
