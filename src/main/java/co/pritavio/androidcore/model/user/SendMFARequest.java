/*
 * Request body that names the protocol for sending an MFA code.
 */
package co.pritavio.androidcore.model.user;

public class SendMFARequest {

  public String protocol;

  public SendMFARequest(String protocol) {
    this.protocol = protocol;
  }
}
