package co.pritavio.androidcore.model.user;

import java.util.List;

/**
 * An API token. expires_in is 0 for a token that does not expire; contact lists the user's
 * contact methods ("email", "sms").
 */
public class TokenResponse {

  public String access_token;
  public String token_type;
  public long expires_in;
  public List<String> contact;

  public String getTokenForAuthorization() {
    return token_type + " " + access_token;
  }
}
