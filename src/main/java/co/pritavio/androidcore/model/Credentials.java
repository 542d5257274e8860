package co.pritavio.androidcore.model;

/**
 * A username and password, sent to the API as HTTP Basic authorization.
 */
public class Credentials {

  public String username;
  public String password;

  public Credentials(String username, String password) {
    this.username = username;
    this.password = password;
  }

  public String getBasicAuth() {
    return okhttp3.Credentials.basic(username, password);
  }
}
