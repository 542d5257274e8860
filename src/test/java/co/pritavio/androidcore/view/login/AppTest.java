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

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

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

  private final List<ActivityController<LoginActivity>> launched = new ArrayList<>();

  /** Closes the screens, as leaving the app does, so that nothing of them outlives the test. */
  @After
  public void stop() {
    for (ActivityController<LoginActivity> controller : launched) {
      controller.pause().stop().destroy();
    }
    api.stop();
  }

  protected LoginActivity launch() {
    return launch(new Intent());
  }

  protected LoginActivity launch(Intent intent) {
    ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, intent).setup();
    launched.add(controller);
    activity = controller.get();
    return activity;
  }

  /**
   * Lets the main looper (its clock going on as the real one) and the app's background work run
   * until the condition holds.
   */
  protected static void waitFor(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 10000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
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
    letMessagesTimeOut();
    ((TextView) find(id)).setText(text);
  }

  protected void click(int id) {
    letMessagesTimeOut();
    find(id).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Lets the snackbars on screen time out, as they do before a user's next step. A snackbar shown
   * while another is on screen waits in a queue that holds it weakly and can lose it.
   */
  private static void letMessagesTimeOut() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
  }

  /** The text of the newest snackbar in the activity's coordinator, or null. */
  protected String snackbar() {
    ViewGroup coordinator = activity.findViewById(R.id.coordinator);
    for (int i = coordinator.getChildCount() - 1; i > 0; i--) {
      TextView text = coordinator.getChildAt(i).findViewById(com.google.android.material.R.id.snackbar_text);
      if (text != null) {
        return text.getText().toString();
      }
    }
    return null;
  }

  protected void waitForSnackbar(int id, Object... args) {
    waitFor(() -> string(id, args).equals(snackbar()));
  }

  protected String string(int id, Object... args) {
    return activity.getString(id, args);
  }

  /** Looks up the onboarding record from the signup screen. */
  protected void lookUp(String lastName, String month, String day, String year, String pin) {
    waitFor(() -> screen() instanceof SignupFragment);
    click(R.id.create_account_button);
    type(R.id.last_name, lastName);
    type(R.id.birthday_mm, month);
    type(R.id.birthday_dd, day);
    type(R.id.birthday_yyyy, year);
    type(R.id.third_id, pin);
    click(R.id.next_button);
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
