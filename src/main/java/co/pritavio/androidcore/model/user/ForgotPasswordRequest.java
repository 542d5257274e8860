package co.pritavio.androidcore.model.user;

/**
 * Asks the API to send the user's username (when given an email) or a password reset link.
 */
public class ForgotPasswordRequest {

  public String username;
  public String tenant_id;

  public static ForgotPasswordRequest newPasswordRequest(String username, String tenantId) {
    ForgotPasswordRequest request = new ForgotPasswordRequest();
    request.username = username;
    request.tenant_id = tenantId;
    return request;
  }
}
