/*
 * Shows the screen where the user enters a verification code sent by email or SMS, or read from an
 * authenticator app (method "otp"), and trades it for an API token. onCreateView reads the method
 * from the arguments that newInstance stores, starts the SMS Retriever and registers a local
 * receiver that writes codes from MySMSBroadcastReceiver into the pin view. A six-character entry
 * or the continue button calls verifyMFA. Resend, and an OK result from the update dialog, call
 * sendMFA, which asks the server for a new code and restarts the retriever. Services, preferences,
 * the listener and the progress dialog are inherited from BaseLoginFragment.
 */
package co.pritavio.androidcore.view.login;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.pritavio.androidcore.AuthCallback;
import co.pritavio.androidcore.ColorHelper;
import co.pritavio.androidcore.Log;
import co.pritavio.androidcore.MySMSBroadcastReceiver;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.Utils;
import co.pritavio.androidcore.model.ErrorBody;
import co.pritavio.androidcore.model.parser.GsonHelper;
import co.pritavio.androidcore.model.user.SendMFARequest;
import co.pritavio.androidcore.model.user.SendMFAResponse;
import co.pritavio.androidcore.model.user.TokenRequest;
import co.pritavio.androidcore.model.user.TokenResponse;

import com.chaos.view.PinView;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.widget.IconTextView;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class MFAVerifyFragment extends BaseLoginFragment {

  private static final String TAG = MFAVerifyFragment.class.getName();
  private static final String ARG_MFA_METHOD = "MFAVerifyFragment.MFAMethod";
  /**
   * Matches the UpdateCommPrefsDialog result in onActivityResult; the dialog is given this
   * fragment as its target together with this code.
   */
  private static final int REQUEST_CODE_UPDATE_COMMPREFS = 1;

  /**
   * Expected to be "email", "sms" or "otp", the cases the description switch handles; it is sent
   * as the token request's protocol and in each resend request.
   */
  private String mMFAMethod;

  private IconTextView mLockImage;
  private TextView mDescription;
  private PinView mCodeView;
  private AppCompatCheckBox mRememberMe;
  private Button mContinueButton;
  private TextView mResendButton;
  private TextView mUpdateButton;

  /**
   * Keeps the method in the arguments bundle, so it is read again in onCreateView when the system
   * recreates the fragment.
   */
  public static MFAVerifyFragment newInstance(String mfaMethod) {
    MFAVerifyFragment fragment = new MFAVerifyFragment();
    Bundle args = new Bundle();
    args.putString(ARG_MFA_METHOD, mfaMethod);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.fragment_mfa_verify, container, false);

    // Starts listening before any resend, so an SMS sent for the first request can still fill in
    // the code.
    initSMSRetriever();

    Bundle args = getArguments();
    if (args != null) {
      mMFAMethod = args.getString(ARG_MFA_METHOD);
    }

    mLockImage = view.findViewById(R.id.lock_image);
    mDescription = view.findViewById(R.id.description);
    mCodeView = view.findViewById(R.id.code);
    mRememberMe = view.findViewById(R.id.remember_me);
    mContinueButton = view.findViewById(R.id.continue_button);
    mResendButton = view.findViewById(R.id.resend);
    mUpdateButton = view.findViewById(R.id.update_commprefs);

    mLockImage.setText(Utils.getBracketedIconifyString(FontAwesomeIcons.fa_lock.key()));
    mLockImage.setTextColor(ColorHelper.getPrimaryColor(getActivity()));

    // Gives screen readers a label, since the pin view has no visible caption.
    mCodeView.setContentDescription("Authentication code");
    mCodeView.setLineColor(ColorHelper.getPrimaryColorStateList(getActivity()));

    // Opening the keyboard on focus, and again on tap, lets the user type even after the keyboard
    // was dismissed.
    mCodeView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean focus) {
        if (focus)
          Utils.showKeyboard(view.getContext());
      }
    });
    mCodeView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Utils.showKeyboard(view.getContext());
      }
    });
    mCodeView.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {}

      @Override
      public void afterTextChanged(Editable s) {
        // verify automatically once all six digits are entered
        if (s.toString().trim().length() == 6) {
          // Setting text from the SMS receiver also passes through here, so a received six-digit
          // code verifies with no tap; clearing the field after a failure leaves length 0, which
          // does not verify again.
          verifyMFA();
        }
      }
    });

    mContinueButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        verifyMFA();
      }
    });

    mResendButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        sendMFA();
      }
    });

    // The click handler below reads the email and phone from getOnboardingInfo(), so the button is
    // only shown when that info is present.
    mUpdateButton.setVisibility(mListener.getOnboardingInfo() != null ? View.VISIBLE : View.GONE);
    mUpdateButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        UpdateCommPrefsDialog dialog = new UpdateCommPrefsDialog();
        Bundle args = new Bundle();
        args.putString(UpdateCommPrefsDialog.ARG_BASIC_AUTH, mListener.getCredentials().getBasicAuth());
        args.putString(UpdateCommPrefsDialog.ARG_MFA_CHOICE, mMFAMethod);
        args.putString(UpdateCommPrefsDialog.ARG_EMAIL, mListener.getOnboardingInfo().email);
        args.putString(UpdateCommPrefsDialog.ARG_PHONE, mListener.getOnboardingInfo().mobile_phone_number);
        dialog.setArguments(args);
        // The target fragment lets the dialog deliver its result to onActivityResult with
        // REQUEST_CODE_UPDATE_COMMPREFS.
        dialog.setTargetFragment(MFAVerifyFragment.this, REQUEST_CODE_UPDATE_COMMPREFS);
        dialog.show(getFragmentManager(), "update_commprefs");
      }
    });

    // For email and SMS the text includes the sanitized address from the stored MFA settings; a
    // method outside these three cases keeps the layout's default text.
    switch (mMFAMethod) {
      case "email":
        mDescription.setText(getString(R.string.mfa_verify_instructions_email, mPrefs.getMFASettings().sanitized_email));
        break;
      case "sms":
        mDescription.setText(getString(R.string.mfa_verify_instructions_sms, mPrefs.getMFASettings().sanitized_sms));
        break;
      case "otp":
        mDescription.setText(R.string.mfa_verify_instructions_otp);
        break;
    }

    Utils.setColors(getActivity(),
        null,
        mLockImage,
        mCodeView,
        mRememberMe,
        mContinueButton,
        mResendButton,
        mUpdateButton);

    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    // Runs after onCreateView returns, when the view is in place, so focus and the keyboard land
    // on the code field.
    mCodeView.requestFocus();
    mCodeView.requestFocusFromTouch();
    Utils.showKeyboard(mCodeView.getContext());
  }

  private void initSMSRetriever() {
    // The Play services SMS Retriever waits for a matching SMS for a limited time; a failure is
    // only logged, and the user can still type the code.
    Task<Void> task = SmsRetriever.getClient(getActivity()).startSmsRetriever();
    task.addOnSuccessListener(new OnSuccessListener<Void>() {
      @Override
      public void onSuccess(Void aVoid) {
        // no-op since all verification is taken care of in {@link MySMSBroadcastReceiver}
      }
    });
    task.addOnFailureListener(new OnFailureListener() {
      @Override
      public void onFailure(@NonNull Exception e) {
        Log.d(TAG, e.getMessage());
      }
    });
    // Runs again after each resend: the receiver is registered once, so one SMS is handled once.
    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMFACodeReceiver);
    // Only broadcasts with the code-received action reach the receiver.
    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMFACodeReceiver,
        new IntentFilter(MySMSBroadcastReceiver.ACTION_MFA_CODE_RECEIVED));
  }

  @Override
  public void onDestroyView() {
    // Registered in onCreateView: without this, a later SMS reaches a screen that is gone.
    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMFACodeReceiver);
    super.onDestroyView();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only the update dialog's request code is handled; when the user confirms new contact
    // details, a new code is sent.
    switch (requestCode) {
      case REQUEST_CODE_UPDATE_COMMPREFS:
        if (resultCode == Activity.RESULT_OK) {
          sendMFA();
        }
        break;
    }
  }

  private void verifyMFA() {
    Utils.hideKeyboard(mCodeView);
    mProgressDialog.setMessage(getString(R.string.verifying));
    mProgressDialog.show();
    // Starts from the stored token request and adds the typed code, the method as protocol and the
    // remember-me choice, then sends it with the listener's basic auth and the configured tenant
    // id.
    TokenRequest tokenRequest = mPrefs.getTokenRequest();
    tokenRequest.code = mCodeView.getText().toString();
    tokenRequest.protocol = mMFAMethod;
    tokenRequest.remember_me = mRememberMe.isChecked();
    Call<ResponseBody> call = mUserService.getToken(mListener.getCredentials().getBasicAuth(),
        mPrefs.getConfig().tenant_id, tokenRequest);
    // Recorded in the inherited mCalls list with the other calls this screen starts.
    mCalls.add(call);
    call.enqueue(new AuthCallback(getActivity()) {
      @Override
      public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
        try {
          mProgressDialog.dismiss();
          // If parsing yields null, the progress dialog is closed but no token is stored and the
          // screen stays.
          TokenResponse tokenResponse = GsonHelper.getInstance().getObjectFromJson(response.body().string(), TokenResponse.class);
          if (tokenResponse != null) {
            mPrefs.setApiToken(tokenResponse);
            mListener.onMFAVerified();
          }
        } catch (IOException e) {
          Log.e(TAG, e.getMessage());
          Snackbar.make(mParentContainer, R.string.error_generic, Snackbar.LENGTH_LONG).show();
        }
      }

      @Override
      public void onFail(Call<ResponseBody> call, ErrorBody errorBody, Throwable t) {
        mProgressDialog.dismiss();
        Log.e(TAG, "error verifying MFA code: " + t.getMessage());
        Snackbar.make(mParentContainer, R.string.error_mfa_verify_generic, Snackbar.LENGTH_LONG).show();
        // Clearing the field lets the user enter a new code; the text watcher sees length 0 and
        // does not verify.
        mCodeView.setText("");
      }
    });
  }

  private void sendMFA() {
    // Asks the server to send a new code by the same method the user is verifying with.
    SendMFARequest sendMFARequest = new SendMFARequest(mMFAMethod);
    Call<ResponseBody> call = mUserService.sendMFA(mListener.getCredentials().getBasicAuth(),
        mPrefs.getConfig().tenant_id, sendMFARequest);
    mCalls.add(call);
    call.enqueue(new AuthCallback(getActivity()) {
      @Override
      public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
        try {
          SendMFAResponse sendMFAResponse = GsonHelper.getInstance().getObjectFromJson(response.body().string(), SendMFAResponse.class);
          if (sendMFAResponse != null) {
            Snackbar.make(mParentContainer, sendMFAResponse.mfa_info, Snackbar.LENGTH_LONG).show();
            // Restarts the retriever so the SMS from this resend can also be read automatically.
            initSMSRetriever();
          }
        } catch (IOException e) {
          Log.e(TAG, e.getMessage());
          Snackbar.make(mParentContainer, R.string.error_mfa_send_generic, Snackbar.LENGTH_LONG).show();
        }
      }

      @Override
      public void onFail(Call<ResponseBody> call, ErrorBody errorBody, Throwable t) {
        Log.e(TAG, "error sending MFA code: " + t.getMessage());
        Snackbar.make(mParentContainer, R.string.error_mfa_send_generic, Snackbar.LENGTH_LONG).show();
      }
    });
  }

  /**
   * Created with the fragment, so it exists before initSMSRetriever registers it; writing the code
   * into the pin view triggers the six-character check and so verification.
   */
  private final BroadcastReceiver mMFACodeReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (MySMSBroadcastReceiver.ACTION_MFA_CODE_RECEIVED.equals(intent.getAction())) {
        mCodeView.setText(intent.getExtras().getString(MySMSBroadcastReceiver.EXTRA_CODE));
      }
    }
  };
}
