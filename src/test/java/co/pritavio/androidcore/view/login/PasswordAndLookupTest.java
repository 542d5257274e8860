package co.pritavio.androidcore.view.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.Utils;
import co.pritavio.androidcore.model.user.ForgotPasswordRequest;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PasswordAndLookupTest extends AppTest {

  private static AlertDialog dialog() {
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  /**
   * Fills one field of the dialog, then presses its positive button.
   */
  private static void ok(AlertDialog dialog, String text, int field) {
    ((TextView) dialog.findViewById(field)).setText(text);
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
  }

  /**
   * The first value goes in new_password and the second in confirm_password.
   */
  private static void confirm(AlertDialog dialog, String password, String confirmation) {
    ((TextView) dialog.findViewById(R.id.new_password)).setText(password);
    ok(dialog, confirmation, R.id.confirm_password);
  }

  @Test
  public void forgotPasswordSendsAResetLinkOrShowsWhatIsWrong() {
    launch();
    click(R.id.login_button);
    openForgotPassword();
    AlertDialog dialog = dialog();
    assertEquals(string(R.string.forgot_password_message),
        ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

    // The dialog itself refuses an empty name, so the toast is checked without waiting.
    ok(dialog, "", R.id.edit);
    assertEquals(string(R.string.error_username_required), ShadowToast.getTextOfLatestToast());
    ok(dialog, "nobody", R.id.edit);
    waitFor(() -> "No account matches nobody".equals(ShadowToast.getTextOfLatestToast()));
    // Only the next forgot call fails; the generic error keeps the dialog open for another try, as
    // the next assertion checks.
    api.failNext("POST /password/forgot", 502, "");
    ok(dialog, "alice", R.id.edit);
    waitFor(() -> string(R.string.error_generic).equals(ShadowToast.getTextOfLatestToast()));
    assertTrue(dialog.findViewById(R.id.edit).isShown());
    ok(dialog, "alice", R.id.edit);
    waitForSnackbar(R.string.forgot_password_sent);
    assertFalse(dialog.isShowing());
    assertTrue(api.outbox.get("alice").startsWith("Reset your password"));

    openForgotPassword();
    AlertDialog cancelled = dialog();
    cancelWhileTheRequestRuns(cancelled, () -> ok(cancelled, "alice", R.id.edit));
  }

  private void openForgotPassword() {
    click(R.id.forgot_username);
    // Position 1 in the list that the forgot-username button opens is the forgot-password choice;
    // its edit dialog appears only after the looper runs.
    shadowOf(dialog().getListView()).performItemClick(1);
    waitFor(() -> dialog().findViewById(R.id.edit) != null);
  }

  /** The stand-in answers after the dialog is gone; the answer is dropped and nothing fails. */
  private void cancelWhileTheRequestRuns(AlertDialog dialog, Runnable send) {
    synchronized (api) {
      send.run();
      dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertFalse(dialog.isShowing());
    // Releasing the monitor lets the answer come; a second of looper time lets it reach the app,
    // which must ignore it.
    long end = System.currentTimeMillis() + 1000;
    waitFor(() -> System.currentTimeMillis() > end);
  }

  @Test
  public void resetPasswordChecksTheFormThenLogsInWithTheNewPassword() throws Exception {
    launch(new Intent().putExtra(ResetPasswordDialog.ARG_TOKEN, "not-a-token"));
    api.failNext("POST /password/reset", 500, "");
    confirm(dialog(), "new-password", "new-password");
    waitFor(() -> string(R.string.error_generic).equals(ShadowToast.getTextOfLatestToast()));
    assertTrue(dialog().findViewById(R.id.new_password).isShown());
    confirm(dialog(), "new-password", "new-password");
    waitFor(() -> string(R.string.error_reset_password).equals(ShadowToast.getTextOfLatestToast()));
    assertTrue(dialog().findViewById(R.id.new_password).isShown());
    AlertDialog cancelled = dialog();
    cancelWhileTheRequestRuns(cancelled, () -> confirm(cancelled, "new-password", "new-password"));

    Utils.getUserService(activity).forgotPassword(
        ForgotPasswordRequest.newPasswordRequest("alice", "demo-tenant")).execute();
    String token = api.outbox.get("alice").replace("Reset your password with token ", "");
    launch(new Intent().putExtra(ResetPasswordDialog.ARG_TOKEN, token));
    AlertDialog dialog = dialog();
    confirm(dialog, "new-password", "other-password");
    assertEquals(string(R.string.passwords_do_not_match), ShadowToast.getTextOfLatestToast());
    // Matching but too short passwords are refused by the dialog before any request.
    confirm(dialog, "short", "short");
    assertEquals(string(R.string.password_length_error), ShadowToast.getTextOfLatestToast());
    confirm(dialog, "new-password", "new-password");
    assertEquals("Welcome home", homePage());
    assertEquals(string(R.string.password_changed), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void lookupFindsTheOnboardingRecordOrShowsWhatIsWrong() {
    launch();
    lookUp("Rivera", "02", "30", "1990", "4321");
    // February 30 is not a date, so the form stops before any request.
    assertEquals(string(R.string.error_invalid_birthday), snackbar());
    type(R.id.birthday_dd, "04");
    type(R.id.birthday_mm, "07");
    // The server's detail is not shown; the lookup's generic message is.
    api.failNext("GET /onboarding/lookup", 400, "{\"detail\":\"Try again later\"}");
    click(R.id.next_button);
    waitForSnackbar(R.string.error_onboarding_lookup_generic);
    type(R.id.third_id, "1111");
    click(R.id.next_button);
    waitForSnackbar(R.string.error_invalid_pin);
    type(R.id.last_name, "Nobody");
    click(R.id.next_button);
    waitForSnackbar(R.string.error_onboarding_lookup_generic);

    type(R.id.last_name, "Rivera");
    type(R.id.third_id, "4321");
    click(R.id.next_button);
    waitFor(() -> screen() instanceof LoginFragment);
    // The email comes from the onboarding record fetched with the code that the lookup returned.
    assertEquals("rivera.c@example.com", activity.getOnboardingInfo().email);

    // With no identifier a DOB, no birthday is asked for; the record's second identifier is typed.
    PreferenceHelper.getInstance(activity).getConfig().application.second_onboarding_identifier_type = "SourceID";
    // Clearing it first lets the wait below see only this lookup's result.
    activity.setOnboardingInfo(null);
    click(R.id.create_account_button);
    type(R.id.last_name, "Rivera");
    type(R.id.second_id, "1990-07-04");
    type(R.id.third_id, "4321");
    click(R.id.next_button);
    waitFor(() -> activity.getOnboardingInfo() != null);
  }
}
