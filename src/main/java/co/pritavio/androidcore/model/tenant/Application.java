package co.pritavio.androidcore.model.tenant;

import java.util.List;

/**
 * The content of an application version: its pages and which of them is the home page.
 */
public class Application {

  public String home_page;
  public List<Page> pages;

  public static class Page {
    public String id;
    public String title;
    public boolean guest;
  }
}
