package co.pritavio.androidcore.view.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.CheckBox;
import android.widget.TextView;

import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.R;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class MfaTest extends AppTest {

  private String sentCode(String username) {
    // Keeps only the digits of the user's last message, so "Your code is 042137" gives "042137".
    return api.outbox.get(username).replaceAll("\\D", "");
  }

  private void logInAs(String username) {
    launch();
    click(R.id.login_button);
    logIn(username, username + "-password");
  }

  private void logInWithMFA() {
    logInAs("carol");
    waitFor(() -> screen() instanceof MFAVerifyFragment);
  }

  @Test
  public void missingEmailIsCheckedAndSavedThenTheLoginGoesOn() {
    logInAs("bob");
    waitFor(() -> screen() instanceof GetEmailFragment);
    type(R.id.email, "bob@example");
    type(R.id.confirm_email, "bob@example");
    click(R.id.next_button);
    // This address is refused before any request, since the snackbar is there without waiting.
    assertEquals(string(R.string.email_not_valid), snackbar());
    type(R.id.email, "bob@example.com");
    click(R.id.next_button);
    assertEquals(string(R.string.emails_do_not_match), snackbar());
    // The two emails are compared without regard to case, so this one matches the first.
    type(R.id.confirm_email, "BOB@example.com");
    click(R.id.next_button);
    assertEquals("Welcome home", homePage());
  }

  @Test
  public void mfaWithoutEmailAsksForEmail() {
    logInAs("dave");
    waitFor(() -> screen() instanceof GetEmailFragment);
  }

  @Test
  public void wrongCodeIsClearedRightCodeLogsInAndRememberMeSkipsMFA() {
    logInWithMFA();
    assertEquals(string(R.string.mfa_verify_instructions_email, "c***@example.com"),
        ((TextView) find(R.id.description)).getText().toString());
    String code = sentCode("carol");
    // Picks a six-digit code that cannot equal the one sent; typing it is enough to submit it,
    // with no button.
    type(R.id.code, code.equals("000000") ? "111111" : "000000");
    waitForSnackbar(R.string.error_mfa_verify_generic);
    assertEquals("", ((TextView) find(R.id.code)).getText().toString());

    ((CheckBox) find(R.id.remember_me)).setChecked(true);
    type(R.id.code, code);
    assertEquals("Welcome home", homePage());
    // Half a second of looper time would let a second verification, if one ran, start the home
    // page again.
    long end = System.currentTimeMillis() + 500;
    waitFor(() -> System.currentTimeMillis() > end);
    assertNull("home page started twice", shadowOf(activity).getNextStartedActivity());

    PreferenceHelper.getInstance(activity).logout();
    logInAs("carol");
    assertEquals("Welcome home", homePage());
  }

  @Test
  public void resendShowsTheServersMfaInfo() {
    logInWithMFA();
    String first = sentCode("carol");
    click(R.id.resend);
    waitFor(() -> "A new code was sent to c***@example.com".equals(snackbar()));
    // The resend replaced the stored code, so the first one is now refused.
    type(R.id.code, first);
    waitForSnackbar(R.string.error_mfa_verify_generic);
  }

  @Test
  public void smsCodeAfterAResendIsFilledInAndVerifiedOnceOnTheCurrentScreenOnly() {
    logInWithMFA();
    type(R.id.code, sentCode("carol"));
    homePage();
    PreferenceHelper.getInstance(activity).logout();

    // The first login through MFA leaves that activity alive until the test ends; the test checks
    // that only the current screen acts on the SMS.
    logInWithMFA();
    click(R.id.resend);
    waitFor(() -> "A new code was sent to c***@example.com".equals(snackbar()));
    // Records each change of the code field, to count how often the SMS fills it in.
    List<CharSequence> filledIn = new ArrayList<>();
    ((TextView) find(R.id.code)).addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        filledIn.add(s.toString());
      }

      @Override
      public void afterTextChanged(Editable s) {}
    });
    // Builds the broadcast that the SMS Retriever API delivers on success, with the code inside
    // the message text.
    Intent sms = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
        .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
        .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "<#> Your code is " + sentCode("carol") + "\nFA+9qCX9VSu");
    activity.sendBroadcast(sms);
    assertEquals("Welcome home", homePage());
    assertEquals("the code is filled in and sent once", 1, filledIn.size());
  }

  @Test
  public void contactUpdateAfterLookupResendsTheCodeToTheNewAddress() {
    launch();
    lookUp("Rivera", "07", "04", "1990", "4321");
    logIn("carol", "carol-password");
    waitFor(() -> screen() instanceof MFAVerifyFragment);
    // The dialog opens with the email of the record found by the lookup; accepting it updates the
    // contact, and the new code goes there, masked as its first letter plus the domain.
    click(R.id.update_commprefs);
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals("rivera.c@example.com", ((TextView) dialog.findViewById(R.id.edit)).getText().toString());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    waitFor(() -> "A new code was sent to r***@example.com".equals(snackbar()));
    assertTrue(!dialog.isShowing());
  }
}
