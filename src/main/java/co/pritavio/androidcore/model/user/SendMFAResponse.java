/*
 * Answer to an MFA send request, with one text field.
 */
package co.pritavio.androidcore.model.user;

public class SendMFAResponse {

  public String mfa_info;
}
