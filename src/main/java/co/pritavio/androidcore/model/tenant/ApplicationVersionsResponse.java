/*
 * Gson-read API answer holding the list of application versions.
 */
package co.pritavio.androidcore.model.tenant;

import java.util.List;

public class ApplicationVersionsResponse {

  public List<ApplicationVersion> applications;
}
