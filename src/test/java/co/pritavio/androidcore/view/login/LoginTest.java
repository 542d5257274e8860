package co.pritavio.androidcore.view.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.preference.PreferenceManager;

import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class LoginTest extends AppTest {

  @Test
  public void logsInToTheHomePageAndAStoredTokenResumesWithoutADownload() {
    launch();
    // The app opens on the signup screen, so its login button leads to the login form first.
    click(R.id.login_button);
    logIn("alice", "alice-password");
    assertEquals("Welcome home", homePage());
    PreferenceHelper prefs = PreferenceHelper.getInstance(activity);
    assertEquals(3, prefs.getApplicationVersion());
    assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getString("sso_list", "").contains("Partner portal"));

    // The device's locale was sent back, so the user now has it; the application is unchanged.
    launch();
    // The second launch finds the token stored by the first login, stays on the login screen and
    // still reaches home without any typing.
    assertTrue(screen() instanceof LoginFragment);
    assertEquals("Welcome home", homePage());
    assertEquals("en-US", prefs.getUser().locale);
    assertTrue(ShadowLog.getLogsForTag(LoginFragment.class.getName()).stream()
        .anyMatch(log -> log.msg.equals("Application version still 3.")));
  }

  @Test
  public void emptyFieldsWrongPasswordAndServerErrorsEndOnTheLoginScreenButASettingsErrorDoesNot() {
    launch();
    click(R.id.login_button);
    logIn("", "alice-password");
    // Empty fields are caught before any request, so the snackbar is already there without
    // waiting.
    assertEquals(string(R.string.error_username_required), snackbar());
    logIn("alice", "");
    assertEquals(string(R.string.error_password_required), snackbar());

    logIn("alice", "wrong-password");
    waitForSnackbar(R.string.error_invalid_credentials);
    assertTrue(screen() instanceof LoginFragment);
    assertNull(PreferenceHelper.getInstance(activity).getApiToken());

    PreferenceHelper.getInstance(activity).getConfig().tenant_id = "unknown-tenant";
    logIn("alice", "alice-password");
    waitForSnackbar(R.string.error_generic);
    assertTrue(screen() instanceof LoginFragment);

    PreferenceHelper.getInstance(activity).getConfig().tenant_id = "demo-tenant";
    // Only the next settings call fails, and the login still reaches home.
    api.failNext("PUT /users/me/settings", 500, "");
    logIn("alice", "alice-password");
    assertEquals("Welcome home", homePage());
  }

  @Test
  public void guestLoginKeepsOnlyGuestPagesAndTheBaseAppLogsInAsDemoFirst() {
    launch();
    PreferenceHelper prefs = PreferenceHelper.getInstance(activity);
    prefs.getConfig().base_app = true;
    // Opening the login screen in guest mode starts the guest login at once, with no field typed.
    activity.getSupportFragmentManager().beginTransaction()
        .replace(R.id.fragment_container, LoginFragment.newInstance(true)).commitNow();
    assertEquals("Welcome, guest", homePage());
    assertEquals(1, prefs.getApplication().pages.size());
    assertNotNull(prefs.getApiToken());
  }
}
