/*
 * Callbacks a login host implements so that each login screen reports the outcome of its step,
 * such as user lookup, account creation, MFA, email and password changes, and reads or stores
 * shared credentials and onboarding info.
 */
package co.pritavio.androidcore.view.login;

import co.pritavio.androidcore.model.Credentials;
import co.pritavio.androidcore.model.user.GetOnboardingInfoResponse;

public interface LoginEventInterface
{
    void onLookupUserValidated(String onboardingCode);

    void onCreateUserValidated(String username);

    void onCreateUserSuccess();

    void sendMFA(String username);

    void onMFARequired();

    void onMFASent(String message);

    void onMFAVerified();

    void onEmailRequired();

    void onEmailConfirmed(String email);

    void onPasswordChanged();

    void onAutoLoginFailed();

    void showRetry();

    void setCredentials(String username, String password);

    /**
     * GetEmailFragment builds its basic auth header from this value.
     */
    Credentials getCredentials();

    GetOnboardingInfoResponse.Onboarding getOnboardingInfo();

    void setOnboardingInfo(GetOnboardingInfoResponse.Onboarding onboardingInfo);

    void onAnonymousOnboardingValidated();
}
