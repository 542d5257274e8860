package co.pritavio.androidcore.view.login;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

/**
 * Starts the app in its host: the launcher activity under Robolectric, with the API stand-in,
 * and prints what its screen shows. Not part of the test suite (see README.md).
 */
public class AppHost extends AppTest {

  @Test
  public void start() {
    launch();
    System.out.println("== " + activity.getTitle() + ": " + screen().getClass().getSimpleName());
    print(activity.findViewById(android.R.id.content));
  }

  private static void print(View view) {
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof TextView) {
      System.out.println("[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        print(((ViewGroup) view).getChildAt(i));
      }
    }
  }
}
