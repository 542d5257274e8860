package co.pritavio.androidcore;

/**
 * The app's log: android.util.Log, which also takes a null message (as from Throwable.getMessage).
 */
public class Log {

  public static void d(String tag, String message) {
    android.util.Log.d(tag, String.valueOf(message));
  }

  public static void e(String tag, String message) {
    android.util.Log.e(tag, String.valueOf(message));
  }
}
