/*
 * Checks that the app opens on signup, that its create-account button leads to the lookup and back
 * returns, and that its login button leads to the login form.
 */
package co.pritavio.androidcore.view.login;

import static org.junit.Assert.assertTrue;

import co.pritavio.androidcore.R;

import org.junit.Test;

public class StartTest extends AppTest {

  @Test
  public void opensOnSignupWhoseButtonsLeadToLookupAndLogin() {
    launch();
    assertTrue(screen() instanceof SignupFragment);

    click(R.id.create_account_button);
    assertTrue(screen() instanceof LookupAnonymousUserFragment);
    activity.getOnBackPressedDispatcher().onBackPressed();
    waitFor(() -> screen() instanceof SignupFragment);

    click(R.id.login_button);
    assertTrue(screen() instanceof LoginFragment);
  }
}
