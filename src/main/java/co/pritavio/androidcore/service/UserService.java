/*
 * Retrofit interface whose methods each build an unsent Call. Utils.getUserService binds the
 * relative paths to the config's api_url. Every call answers with a raw ResponseBody, so callers
 * parse the JSON themselves, for example through AuthCallback and GsonHelper. Tenant-scoped calls
 * pass tenant_id as a query parameter.
 */
package co.pritavio.androidcore.service;

import co.pritavio.androidcore.model.user.ChangeSettingsRequest;
import co.pritavio.androidcore.model.user.ForgotPasswordRequest;
import co.pritavio.androidcore.model.user.ResetPasswordRequest;
import co.pritavio.androidcore.model.user.SendMFARequest;
import co.pritavio.androidcore.model.user.TokenRequest;
import co.pritavio.androidcore.model.user.UpdateCommprefsRequest;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * The app server's API. Calls that take basicAuth authenticate with the user's credentials, the
 * others with an API token (TokenResponse.getTokenForAuthorization).
 */
public interface UserService {

  /**
   * The path is relative, so it resolves against the base URL. The body's code, protocol and
   * remember_me fields answer an MFA challenge.
   */
  @POST("token")
  Call<ResponseBody> getToken(@Header("Authorization") String basicAuth,
      @Query("tenant_id") String tenantId, @Body TokenRequest request);

  @POST("mfa/send")
  Call<ResponseBody> sendMFA(@Header("Authorization") String basicAuth,
      @Query("tenant_id") String tenantId, @Body SendMFARequest request);

  @PUT("users/commprefs")
  Call<ResponseBody> updateCommprefs(@Header("Authorization") String basicAuth,
      @Query("tenant_id") String tenantId, @Body UpdateCommprefsRequest request);

  /**
   * token is the whole header value, as TokenResponse.getTokenForAuthorization builds it:
   * token_type, a space, then access_token.
   */
  @GET("users/me")
  Call<ResponseBody> getUser(@Header("Authorization") String token);

  @PUT("users/me/settings")
  Call<ResponseBody> changeSettings(@Header("Authorization") String token,
      @Body ChangeSettingsRequest request);

  @GET("sso")
  Call<ResponseBody> getSSOs(@Header("Authorization") String token);

  @GET("applications")
  Call<ResponseBody> getApplication(@Header("Authorization") String token);

  /**
   * Sends no Authorization header; the tenant and the locale go in the query.
   */
  @GET("applications/public")
  Call<ResponseBody> getPublicApplication(@Query("tenant_id") String tenantId,
      @Query("locale") String locale);

  /**
   * Downloads an application version's content from its url; token is null in guest mode.
   */
  @GET
  Call<ResponseBody> downloadApplication(@Header("Authorization") String token, @Url String url);

  /**
   * Sent without an Authorization header; the tenant id travels in the body.
   */
  @POST("password/forgot")
  Call<ResponseBody> forgotPassword(@Body ForgotPasswordRequest request);

  @POST("password/reset")
  Call<ResponseBody> resetPassword(@Body ResetPasswordRequest request);

  /**
   * Retrofit leaves out a query parameter whose value is null, so an identifier that is not given
   * is not sent.
   */
  @GET("onboarding/lookup")
  Call<ResponseBody> lookupAnonymousUser(@Query("tenant_id") String tenantId,
      @Query("last_name") String lastName, @Query("second_identifier") String secondIdentifier,
      @Query("third_identifier") String thirdIdentifier);

  /**
   * Retrofit URL-encodes the onboarding code into the path segment.
   */
  @GET("onboarding/{code}")
  Call<ResponseBody> getOnboardingInfo(@Path("code") String onboardingCode,
      @Query("tenant_id") String tenantId);
}
