package co.pritavio.androidcore.model.user;

/**
 * The body of a token request; code, protocol and remember_me answer an MFA challenge.
 */
public class TokenRequest {

  public String code;
  public String protocol;
  public boolean remember_me;
}
