package co.pritavio.androidcore.view.login;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import co.pritavio.androidcore.R;
import co.pritavio.androidcore.view.HomeActivity;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.ApiStandIn;

/**
 * Runs the app from its launcher activity against the API stand-in, as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

  protected ApiStandIn api;
  protected LoginActivity activity;

  @Before
  public void startApi() throws Exception {
    api = new ApiStandIn().start();
  }

  @After
  public void stopApi() {
    api.stop();
  }

  protected LoginActivity launch() {
    return launch(new Intent());
  }

  protected LoginActivity launch(Intent intent) {
    activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    return activity;
  }

  /** Lets the main looper and the app's background work run until the condition holds. */
  protected static void waitFor(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 10000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) {
        return;
      }
      assertTrue("timed out", System.currentTimeMillis() < end);
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  protected Fragment screen() {
    return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
  }

  protected <T extends View> T find(int id) {
    return screen().requireView().findViewById(id);
  }

  protected void type(int id, String text) {
    ((TextView) find(id)).setText(text);
  }

  protected void click(int id) {
    find(id).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The text of the snackbar shown in the activity's coordinator, or null. */
  protected String snackbar() {
    TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
    return text == null ? null : text.getText().toString();
  }

  protected String string(int id, Object... args) {
    return activity.getString(id, args);
  }

  /** Logs in from the login screen with the given credentials. */
  protected void logIn(String username, String password) {
    waitFor(() -> screen() instanceof LoginFragment);
    type(R.id.username, username);
    type(R.id.password, password);
    click(R.id.login_button);
  }

  /** Waits for the home page and returns what it shows. */
  protected String homePage() {
    waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertTrue(intent.getComponent().getClassName().equals(HomeActivity.class.getName()));
    HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
    ViewGroup content = home.findViewById(android.R.id.content);
    return ((TextView) content.getChildAt(0)).getText().toString();
  }
}
