/*
 * Gson-mapped tenant settings. tenant_id is sent with API calls and api_url is the API base
 * address. There is a base app flag, plus onboarding settings that name extra identifier types.
 */
package co.pritavio.androidcore.model.tenant;

/**
 * The tenant's settings, read from res/raw/config.json.
 */
public class TenantConfig {

  public String tenant_id;
  public String api_url;
  public boolean base_app;
  public ApplicationSettings application;

  public static class ApplicationSettings {
    public boolean app_onboarding_enabled;
    public String second_onboarding_identifier_type;
    public String second_onboarding_identifier;
    public String third_onboarding_identifier_type;
    public String third_onboarding_identifier;
  }
}
