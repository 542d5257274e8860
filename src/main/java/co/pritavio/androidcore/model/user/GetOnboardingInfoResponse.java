/*
 * Onboarding info answer; each entry gives an email and a mobile phone number.
 */
package co.pritavio.androidcore.model.user;

import java.util.List;

public class GetOnboardingInfoResponse {

  public List<Onboarding> onboarding;

  public static class Onboarding {
    public String email;
    public String mobile_phone_number;
  }
}
