package co.pritavio.androidcore.view.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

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

  private static void ok(AlertDialog dialog, String text, int field) {
    ((TextView) dialog.findViewById(field)).setText(text);
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
  }

  private static void confirm(AlertDialog dialog, String password, String confirmation) {
    ((TextView) dialog.findViewById(R.id.new_password)).setText(password);
    ok(dialog, confirmation, R.id.confirm_password);
  }

  @Test
  public void forgotPasswordSendsAResetLinkOrShowsWhatIsWrong() {
    launch();
    click(R.id.login_button);
    click(R.id.forgot_username);
    shadowOf(dialog().getListView()).performItemClick(1);
    waitFor(() -> dialog().findViewById(R.id.edit) != null);
    AlertDialog dialog = dialog();
    assertEquals(string(R.string.forgot_password_message),
        ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

    ok(dialog, "", R.id.edit);
    assertEquals(string(R.string.error_username_required), ShadowToast.getTextOfLatestToast());
    ok(dialog, "nobody", R.id.edit);
    waitFor(() -> "No account matches nobody".equals(ShadowToast.getTextOfLatestToast()));
    ok(dialog, "alice", R.id.edit);
    waitForSnackbar(R.string.forgot_password_sent);
    assertFalse(dialog.isShowing());
    assertTrue(api.outbox.get("alice").startsWith("Reset your password"));
  }

  @Test
  public void resetPasswordChecksTheFormThenLogsInWithTheNewPassword() throws Exception {
    launch(new Intent().putExtra(ResetPasswordDialog.ARG_TOKEN, "not-a-token"));
    confirm(dialog(), "new-password", "new-password");
    waitFor(() -> string(R.string.error_reset_password).equals(ShadowToast.getTextOfLatestToast()));
    assertTrue(dialog().findViewById(R.id.new_password).isShown());

    Utils.getUserService(activity).forgotPassword(
        ForgotPasswordRequest.newPasswordRequest("alice", "demo-tenant")).execute();
    String token = api.outbox.get("alice").replace("Reset your password with token ", "");
    launch(new Intent().putExtra(ResetPasswordDialog.ARG_TOKEN, token));
    AlertDialog dialog = dialog();
    confirm(dialog, "new-password", "other-password");
    assertEquals(string(R.string.passwords_do_not_match), ShadowToast.getTextOfLatestToast());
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
    assertEquals(string(R.string.error_invalid_birthday), snackbar());
    type(R.id.birthday_dd, "04");
    type(R.id.birthday_mm, "07");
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
    assertEquals("rivera.c@example.com", activity.getOnboardingInfo().email);
  }
}
