/*
 * A user's id, username and locale, stored as JSON by PreferenceHelper.
 */
package co.pritavio.androidcore.model.user;

public class User {

  public String id;
  public String username;
  public String locale;
}
