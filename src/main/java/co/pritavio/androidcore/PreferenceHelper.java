/*
 * Keeps the app's session and content state in the default SharedPreferences and reads the tenant
 * config from a raw resource on first use. Objects go through the private put and get pair as JSON
 * strings. Each getter therefore returns a new object parsed from the stored string, or null when
 * the key is absent or the JSON does not parse. Primitive values use the typed preference calls.
 * Every write uses apply, which commits in the background while later reads in the same process
 * already see the new value.
 */
package co.pritavio.androidcore;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import co.pritavio.androidcore.model.parser.GsonHelper;
import co.pritavio.androidcore.model.tenant.Application;
import co.pritavio.androidcore.model.tenant.TenantConfig;
import co.pritavio.androidcore.model.user.TokenRequest;
import co.pritavio.androidcore.model.user.TokenResponse;
import co.pritavio.androidcore.model.user.TokenResponseMFA;
import co.pritavio.androidcore.model.user.User;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Scanner;

/**
 * The app's stored state (in the default SharedPreferences) and the tenant config
 * (res/raw/config.json).
 */
public class PreferenceHelper {

  /**
   * These keys are what stored data is found by. Renaming one leaves the data saved under the old
   * key unreachable.
   */
  private static final String KEY_API_TOKEN = "api_token";
  private static final String KEY_PASSWORD = "password";
  private static final String KEY_USER = "user";
  private static final String KEY_MFA_SETTINGS = "mfa_settings";
  private static final String KEY_SSO_LIST = "sso_list";
  private static final String KEY_GUEST_MODE = "guest_mode";
  private static final String KEY_APPLICATION = "application";
  private static final String KEY_APPLICATION_VERSION = "application_version";
  private static final String KEY_APPLICATION_HASH = "application_hash";
  private static final String KEY_CONTENT_REFRESH_TIME = "content_refresh_time";

  /**
   * Cached instance. It is replaced when a call brings a different application context.
   */
  private static PreferenceHelper sInstance;

  private final Context mContext;
  private final SharedPreferences mPrefs;
  /**
   * The parsed tenant config, or null until getConfig has read it successfully.
   */
  private TenantConfig mConfig;

  private PreferenceHelper(Context context) {
    mContext = context;
    mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
  }

  /**
   * Only the application context is kept, so a static reference never holds on to an activity that
   * was passed in.
   */
  public static PreferenceHelper getInstance(Context context) {
    Context appContext = context.getApplicationContext();
    if (sInstance == null || sInstance.mContext != appContext) {
      sInstance = new PreferenceHelper(appContext);
    }
    return sInstance;
  }

  public TenantConfig getConfig() {
    if (mConfig == null) {
      // The \A delimiter matches only the start of input, so next returns the whole resource as
      // one token. An empty resource makes next throw NoSuchElementException. If the JSON does not
      // parse, mConfig stays null and the next call reads the resource again.
      try (Scanner scanner = new Scanner(mContext.getResources().openRawResource(R.raw.config), "UTF-8")) {
        mConfig = GsonHelper.getInstance().getObjectFromJson(scanner.useDelimiter("\\A").next(), TenantConfig.class);
      }
    }
    return mConfig;
  }

  public boolean isBaseApp() {
    return getConfig().base_app;
  }

  public TokenRequest getTokenRequest() {
    // Returns a new empty request each time; nothing is read from storage.
    return new TokenRequest();
  }

  public TokenResponse getApiToken() {
    return get(KEY_API_TOKEN, TokenResponse.class);
  }

  public void setApiToken(TokenResponse token) {
    put(KEY_API_TOKEN, token);
  }

  public void removeApiToken() {
    mPrefs.edit().remove(KEY_API_TOKEN).apply();
  }

  public String getPassword() {
    // Returns null when no password is stored.
    return mPrefs.getString(KEY_PASSWORD, null);
  }

  public void clearPassword() {
    mPrefs.edit().remove(KEY_PASSWORD).apply();
  }

  public User getUser() {
    return get(KEY_USER, User.class);
  }

  public void setUser(User user) {
    put(KEY_USER, user);
  }

  public TokenResponseMFA.MFASettings getMFASettings() {
    return get(KEY_MFA_SETTINGS, TokenResponseMFA.MFASettings.class);
  }

  public void setMFASettings(TokenResponseMFA.MFASettings settings) {
    put(KEY_MFA_SETTINGS, settings);
  }

  public void saveSSOList(List<JsonObject> ssoConfigs) {
    put(KEY_SSO_LIST, ssoConfigs);
  }

  public void setGuestMode(boolean guestMode) {
    mPrefs.edit().putBoolean(KEY_GUEST_MODE, guestMode).apply();
  }

  public void setContentRefreshTime() {
    mPrefs.edit().putLong(KEY_CONTENT_REFRESH_TIME, System.currentTimeMillis()).apply();
  }

  /**
   * Removes the user's token, credentials and details.
   */
  public void logout() {
    // Removes the four keys in one edit. Guest mode, the SSO list, the stored application with its
    // version and hash, and the refresh time are kept.
    mPrefs.edit().remove(KEY_API_TOKEN).remove(KEY_PASSWORD).remove(KEY_USER).remove(KEY_MFA_SETTINGS).apply();
  }

  public Application getApplication() {
    return get(KEY_APPLICATION, Application.class);
  }

  public int getApplicationVersion() {
    // Returns 0 when no application version has been stored yet.
    return mPrefs.getInt(KEY_APPLICATION_VERSION, 0);
  }

  public String getUserApplicationHash() {
    return mPrefs.getString(KEY_APPLICATION_HASH, null);
  }

  public void setApplication(Application application, int version, String hash) {
    put(KEY_APPLICATION, application);
    // The content is written in one edit and the version and hash in a second, separate edit.
    mPrefs.edit().putInt(KEY_APPLICATION_VERSION, version).putString(KEY_APPLICATION_HASH, hash).apply();
  }

  /**
   * @return the stored application's home page, or null when it has none among its pages
   */
  public Application.Page getHomePage() {
    Application application = getApplication();
    if (application != null) {
      // Searches the pages in order, and the first page whose id equals home_page wins. For
      // example, with home_page "p2" and pages p1, p2, the result is p2. A null home_page matches
      // no page, so the result is null.
      for (Application.Page page : application.pages) {
        if (page.id.equals(application.home_page)) {
          return page;
        }
      }
    }
    return null;
  }

  private <T> T get(String key, Class<T> type) {
    String json = mPrefs.getString(key, null);
    // A stored string that fails to parse also gives null, just like a missing key.
    return json == null ? null : GsonHelper.getInstance().getObjectFromJson(json, type);
  }

  private void put(String key, Object value) {
    // Gson writes a null value as the text null, which get reads back as null.
    mPrefs.edit().putString(key, GsonHelper.getInstance().toJson(value)).apply();
  }
}
