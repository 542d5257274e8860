/*
 * Lookup answer listing onboarding links, each holding only its onboarding code.
 */
package co.pritavio.androidcore.model.user;

import java.util.List;

public class OnboardingLookupResponse {

  public List<OnboardingLink> onboarding_links;

  public static class OnboardingLink {
    public String onboarding_code;
  }
}
