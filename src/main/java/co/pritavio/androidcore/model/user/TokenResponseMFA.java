package co.pritavio.androidcore.model.user;

import java.util.List;

/**
 * The error answer to a token request when the user must pass MFA first.
 */
public class TokenResponseMFA {

  public MFASettings mfa;

  public static class MFASettings {
    public List<String> methods;
    public String sanitized_email;
    public String sanitized_sms;
  }
}
