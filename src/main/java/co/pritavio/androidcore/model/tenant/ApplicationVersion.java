package co.pritavio.androidcore.model.tenant;

/**
 * One version of the tenant's application: its content is downloaded from url.
 */
public class ApplicationVersion {

  public int version;
  public String hash;
  public String url;
}
