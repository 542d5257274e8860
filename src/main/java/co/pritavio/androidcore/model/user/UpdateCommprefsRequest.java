/*
 * Commprefs update body; UpdateCommPrefsDialog fills only one of the two fields.
 */
package co.pritavio.androidcore.model.user;

public class UpdateCommprefsRequest {

  public String email;
  public String mobile_phone_number;
}
