/*
 * API answer holding SSO configs kept as raw, unparsed JSON objects.
 */
package co.pritavio.androidcore.model.tenant;

import com.google.gson.JsonObject;

import java.util.List;

public class SSOListResponse {

  public List<JsonObject> sso_configs;
}
