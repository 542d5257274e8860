/*
 * Runs one blocking download on the AsyncTask background thread. It parses the body as an
 * Application, filters the pages in guest mode and writes the result through
 * PreferenceHelper.setApplication. Failures are only logged. An error status, a body that does not
 * parse or an I/O error leaves the stored application unchanged, and the caller gets no result.
 */
package co.pritavio.androidcore.view.login;

import android.content.Context;
import android.os.AsyncTask;

import co.pritavio.androidcore.Log;
import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.Utils;
import co.pritavio.androidcore.model.parser.GsonHelper;
import co.pritavio.androidcore.model.tenant.Application;
import co.pritavio.androidcore.model.tenant.ApplicationVersion;
import co.pritavio.androidcore.model.user.TokenResponse;
import co.pritavio.androidcore.service.UserService;

import java.io.IOException;
import java.util.Iterator;

import okhttp3.ResponseBody;

import retrofit2.Response;

/**
 * Downloads the content of the given application version and stores it with its version and hash.
 * In guest mode it is fetched without a token and only the pages marked for guests are kept.
 */
public class DownloadAndSanitizeApplicationTask extends AsyncTask<ApplicationVersion, Void, Void> {

  private static final String TAG = DownloadAndSanitizeApplicationTask.class.getName();

  private final PreferenceHelper mPrefs;
  private final UserService mUserService;
  private final boolean mGuestMode;

  public DownloadAndSanitizeApplicationTask(Context context, boolean guestMode) {
    mPrefs = PreferenceHelper.getInstance(context);
    mUserService = Utils.getUserService(context);
    mGuestMode = guestMode;
  }

  @Override
  protected Void doInBackground(ApplicationVersion... versions) {
    // Only the first version passed to execute is used.
    ApplicationVersion version = versions[0];
    TokenResponse token = mPrefs.getApiToken();
    try {
      // No Authorization header is sent in guest mode or when no token is stored, because Retrofit
      // skips a null header value.
      Response<ResponseBody> response = mUserService.downloadApplication(
          mGuestMode || token == null ? null : token.getTokenForAuthorization(), version.url).execute();
      if (!response.isSuccessful()) {
        // For example, version 3 answering 404 logs "error downloading application version 3:
        // 404".
        Log.e(TAG, String.format("error downloading application version %d: %d", version.version, response.code()));
        return null;
      }
      Application application = GsonHelper.getInstance()
          .getObjectFromJson(response.body().string(), Application.class);
      // Null when the body is not valid Application JSON; nothing is stored in that case.
      if (application != null) {
        if (mGuestMode) {
          // Removing through the iterator edits the list in place without a
          // ConcurrentModificationException. For example, pages a (guest) and b (not guest) leave
          // only a.
          Iterator<Application.Page> pages = application.pages.iterator();
          while (pages.hasNext()) {
            if (!pages.next().guest) {
              pages.remove();
            }
          }
        }
        // The version number and hash come from the version entry, not from the downloaded body.
        mPrefs.setApplication(application, version.version, version.hash);
      }
    } catch (IOException e) {
      Log.e(TAG, e.getMessage());
    }
    return null;
  }
}
