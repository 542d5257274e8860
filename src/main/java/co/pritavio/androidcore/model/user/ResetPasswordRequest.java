/*
 * Body of the password reset call: the new password and its reset token.
 */
package co.pritavio.androidcore.model.user;

public class ResetPasswordRequest {

  public String password;
  public String token;

  public ResetPasswordRequest(String password, String token) {
    this.password = password;
    this.token = token;
  }
}
