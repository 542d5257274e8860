/*
 * A dialog driven by its arguments. ARG_MFA_CHOICE chooses whether the field edits a phone number
 * or an email, the matching ARG_PHONE or ARG_EMAIL prefills it, and ARG_BASIC_AUTH authorizes the
 * update. Pressing OK swaps the field for a progress bar and enqueues the commprefs PUT. On
 * success the dialog calls its target fragment directly and closes. On failure it restores the
 * field and shows the API's detail or a generic message. Whoever shows the dialog must set a
 * target fragment first.
 */
package co.pritavio.androidcore.view.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import co.pritavio.androidcore.AuthCallback;
import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.Utils;
import co.pritavio.androidcore.model.ErrorBody;
import co.pritavio.androidcore.model.user.UpdateCommprefsRequest;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Lets the user change where MFA codes go: the email address, or the mobile number for "sms".
 * It saves the change to the communication preferences and answers RESULT_OK to the target
 * fragment.
 */
public class UpdateCommPrefsDialog extends DialogFragment {

  public static final String ARG_BASIC_AUTH = "UpdateCommPrefsDialog.BasicAuth";
  public static final String ARG_MFA_CHOICE = "UpdateCommPrefsDialog.MFAChoice";
  public static final String ARG_EMAIL = "UpdateCommPrefsDialog.Email";
  public static final String ARG_PHONE = "UpdateCommPrefsDialog.Phone";

  private boolean mSms;
  private TextInputLayout mEditLayout;
  private TextInputEditText mEditText;
  private ProgressBar mProgressBar;

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Any choice other than exactly "sms", including a missing one, edits the email.
    mSms = "sms".equals(getArguments().getString(ARG_MFA_CHOICE));
    // Reuses the forgot password layout, which must contain edit_layout, edit and progress_bar.
    View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_forgot_password, null);
    mEditLayout = view.findViewById(R.id.edit_layout);
    mEditText = view.findViewById(R.id.edit);
    mProgressBar = view.findViewById(R.id.progress_bar);

    mEditLayout.setHint(getString(mSms ? R.string.hint_phone : R.string.hint_email));
    // A missing argument leaves the field empty.
    mEditText.setText(getArguments().getString(mSms ? ARG_PHONE : ARG_EMAIL));

    // There is no progress dialog here, so null is passed. The field gets a background tint and
    // the progress bar an indeterminate tint.
    Utils.setColors(getActivity(), null, mEditText, mProgressBar);

    // The OK listener is attached in onStart instead. Cancel has a null listener, so it just
    // dismisses the dialog.
    return new AlertDialog.Builder(getActivity(), R.style.DialogTheme)
        .setView(view)
        .setMessage(R.string.update_commprefs)
        .setPositiveButton(android.R.string.ok, null)
        .setNegativeButton(android.R.string.cancel, null)
        .create();
  }

  @Override
  public void onStart() {
    // getButton returns the button only once the dialog has been shown, which super.onStart does.
    super.onStart();
    // Set after the dialog is shown, so a failed update leaves the dialog open.
    ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
        .setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            updateCommPrefs();
          }
        });
  }

  private void updateCommPrefs() {
    // The field stays hidden while the call runs and comes back only when the call fails.
    mProgressBar.setVisibility(View.VISIBLE);
    mEditLayout.setVisibility(View.GONE);
    Utils.hideKeyboard(mEditText);

    UpdateCommprefsRequest request = new UpdateCommprefsRequest();
    if (mSms) {
      // Only the chosen field is set. The other stays null, and Gson leaves null fields out of the
      // JSON body.
      request.mobile_phone_number = mEditText.getText().toString();
    } else {
      request.email = mEditText.getText().toString();
    }
    // Each press builds a new service from the config's api_url and takes the tenant id from the
    // same config.
    Call<ResponseBody> call = Utils.getUserService(getActivity()).updateCommprefs(
        getArguments().getString(ARG_BASIC_AUTH),
        PreferenceHelper.getInstance(getActivity()).getConfig().tenant_id, request);
    call.enqueue(new AuthCallback(getActivity()) {
      @Override
      public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
        // The result carries no data, and getTargetFragment must be non-null here.
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
        dismiss();
      }

      @Override
      public void onFail(Call<ResponseBody> call, ErrorBody errorBody, Throwable t) {
        // Restores the field with the text still in it, so the user can correct it and press OK
        // again.
        mProgressBar.setVisibility(View.GONE);
        mEditLayout.setVisibility(View.VISIBLE);
        // The API's detail is shown when the error body parsed. A failed call or an unparsed body
        // shows the generic message.
        Toast.makeText(getActivity(), errorBody != null ? errorBody.detail : getString(R.string.error_generic),
            Toast.LENGTH_LONG).show();
      }
    });
  }
}
