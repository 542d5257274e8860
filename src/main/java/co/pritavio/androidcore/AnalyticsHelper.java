package co.pritavio.androidcore;

import android.content.Context;

/**
 * Records the app's analytics events. There is no analytics service here: events go to the log.
 */
public class AnalyticsHelper {

  private static final String TAG = AnalyticsHelper.class.getName();
  private static final AnalyticsHelper INSTANCE = new AnalyticsHelper();

  public static AnalyticsHelper getInstance(Context context) {
    return INSTANCE;
  }

  public void sendLoginEvent(String userId) {
    Log.d(TAG, "login, user " + userId);
  }

  public void sendLoginErrorEvent() {
    Log.d(TAG, "login error");
  }

  public void sendForgotPasswordEvent() {
    Log.d(TAG, "forgot password");
  }
}
