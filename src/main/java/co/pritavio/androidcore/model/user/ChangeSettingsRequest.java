/*
 * Body of the settings change call; it carries only the locale.
 */
package co.pritavio.androidcore.model.user;

public class ChangeSettingsRequest {

  public String locale;
}
