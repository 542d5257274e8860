/*
 * Password reset answer, which returns the account's username.
 */
package co.pritavio.androidcore.model.user;

public class ResetPasswordResponse {

  public String username;
}
