/*
 * Dialog that sets a new password using a reset token passed in its arguments. onCreateDialog
 * builds the form from the change-password layout with the current-password field hidden, and
 * onStart gives the OK button its own handler, so a failed check leaves the dialog open.
 * changePassword checks that both entries match and have at least eight characters, swaps the form
 * for a progress bar and posts the reset request. On success, the new password and the username
 * returned by the server go to the result listener and the dialog closes; on an error response or
 * failure the form comes back with a toast.
 */
package co.pritavio.androidcore.view.login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.DialogFragment;

import co.pritavio.androidcore.AnalyticsHelper;
import co.pritavio.androidcore.ColorHelper;
import co.pritavio.androidcore.Log;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.Utils;
import co.pritavio.androidcore.model.ErrorBody;
import co.pritavio.androidcore.model.parser.GsonHelper;
import co.pritavio.androidcore.model.user.ResetPasswordRequest;
import co.pritavio.androidcore.model.user.ResetPasswordResponse;
import co.pritavio.androidcore.view.custom.MyDialog;

import com.google.android.material.textfield.TextInputLayout;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lets the user set a new password using a reset token.
 */
public class ResetPasswordDialog extends DialogFragment {

  private static final String TAG = ResetPasswordDialog.class.getName();

  /**
   * The reset token, sent unchanged in the ResetPasswordRequest.
   */
  public static final String ARG_TOKEN = "ResetPasswordDialog.Token";
  /**
   * Read with getInt and passed back in onDialogResult so the host can tell this dialog's result
   * apart; a missing value reads as 0.
   */
  public static final String ARG_REQUEST_CODE = "ResetPasswordDialog.RequestCode";
  /**
   * Key for the new password in the result intent, with EXTRA_USERNAME holding the username from
   * the server's response.
   */
  public static final String EXTRA_NEW_PASSWORD = "ResetPasswordDialog.NewPassword";
  public static final String EXTRA_USERNAME = "ResetPasswordDialog.Username";

  /**
   * Stays null when a target fragment is set or the host is not a listener; then a successful
   * reset only shows a toast and closes.
   */
  private MyDialog.OnDialogResultListener mListener;

  private TextInputLayout mOldPasswordLayout;
  private TextInputLayout mNewPasswordLayout;
  private AppCompatEditText mNewPasswordView;
  private TextInputLayout mConfirmLayout;
  private AppCompatEditText mConfirmView;
  private ProgressBar mProgressBar;

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The host activity is used as listener only when no target fragment is set; a failed cast is
    // logged and the listener stays null.
    if (getTargetFragment() == null) {
      try {
        mListener = (MyDialog.OnDialogResultListener)context;
      } catch (ClassCastException e) {
        Log.e(TAG, e.getMessage());
      }
    }
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_change_password, null);

    mOldPasswordLayout = v.findViewById(R.id.current_password_layout);
    // The shared layout has a current-password field, which a token-based reset does not use.
    mOldPasswordLayout.setVisibility(View.GONE);
    mNewPasswordLayout = v.findViewById(R.id.new_password_layout);
    mNewPasswordView = v.findViewById(R.id.new_password);
    mConfirmLayout = v.findViewById(R.id.confirm_layout);
    mConfirmView = v.findViewById(R.id.confirm_password);
    mProgressBar = v.findViewById(R.id.progress_bar);

    mConfirmView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
        // Accepts the layout's IME action or IME_NULL (hardware Enter). Only key-down events, or
        // an action with no key event, submit, so one press submits once.
        if (id == getResources().getInteger(R.integer.login_ime_id) || id == EditorInfo.IME_NULL) {
          if (keyEvent == null || keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            Utils.hideKeyboard(mConfirmView);
            changePassword();
            return true;
          }
        }
        return false;
      }
    });

    Utils.setColors(getActivity(), null, mNewPasswordView, mConfirmView, mProgressBar);

    // The OK button gets a null listener here and its real handler in onStart; a builder listener
    // would close the dialog on every click, even when the checks fail.
    return new AlertDialog.Builder(getActivity(), R.style.DialogTheme).setView(v)
        .setMessage(R.string.enter_new_password)
        .setPositiveButton(android.R.string.ok, null)
        .setNegativeButton(android.R.string.cancel, null)
        .create();
  }

  @Override
  public void onStart() {
    super.onStart();
    // getDialog() can be null if no dialog was created, so the buttons are only styled when one
    // exists.
    AlertDialog dialog = (AlertDialog) getDialog();
    if (dialog == null) {
      return;
    }

    // onStart runs after the dialog is shown, when AlertDialog has created its buttons, so these
    // lookups return them.
    Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
    Button negative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);

    int primaryColor = ColorHelper.getPrimaryColor(getActivity());
    positive.setTextColor(primaryColor);
    negative.setTextColor(primaryColor);

    positive.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        changePassword();
      }
    });
  }

  private void changePassword() {
    final String newPassword = mNewPasswordView.getText().toString();

    // Mismatch is checked before length: "abcdefg1" against "abcdefg2" gives the mismatch message
    // even though both are eight characters long.
    if (!newPassword.equals(mConfirmView.getText().toString())) {
      Toast.makeText(getActivity(), R.string.passwords_do_not_match, Toast.LENGTH_LONG).show();
      mNewPasswordView.requestFocus();
      return;
    }

    // Eight characters is the minimum: "abc1234" (seven) is rejected, "abc12345" (eight) goes on.
    if (newPassword.length() < 8) {
      Toast.makeText(getActivity(), R.string.password_length_error, Toast.LENGTH_LONG).show();
      mNewPasswordView.requestFocus();
      return;
    }

    // Hides the fields and disables OK while the request runs, so the same reset cannot be
    // submitted twice.
    toggleVisibility(false);

    Utils.hideKeyboard(mConfirmView);
    AnalyticsHelper.getInstance(getActivity()).sendForgotPasswordEvent();
    ResetPasswordRequest resetPassword = new ResetPasswordRequest(newPassword,
        getArguments().getString(ARG_TOKEN));
    Call<ResponseBody> call = Utils.getUserService(getActivity()).resetPassword(resetPassword);
    call.enqueue(new Callback<ResponseBody>() {
      @Override
      public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        // The dialog may be gone by now: cancelled, or left with its screen.
        if (!isAdded()) {
          return;
        }
        try {
          if (response.isSuccessful()) {
            if (mListener != null) {
              ResetPasswordResponse resetPasswordResponse =
                  GsonHelper.getInstance().getObjectFromJson(response.body().string(),
                      ResetPasswordResponse.class);
              Intent data = new Intent();
              data.putExtra(EXTRA_NEW_PASSWORD, newPassword);
              data.putExtra(EXTRA_USERNAME, resetPasswordResponse.username);
              // The result intent carries the typed new password and the username the server
              // returned, under the request code from the arguments.
              mListener.onDialogResult(getArguments().getInt(ARG_REQUEST_CODE), true, data);
            }
            Toast.makeText(getActivity(), R.string.password_changed, Toast.LENGTH_LONG).show();
            dismiss();
          } else if (response.errorBody() != null) {
            ErrorBody error = GsonHelper.getInstance().getObjectFromJson(response.errorBody().string(), ErrorBody.class);
            if (error != null) {
              Log.e(TAG, String.format("error calling reset password, code: %s, detail: %s ",
                  error.code, error.detail));
              toggleVisibility(true);
              Toast.makeText(getActivity(), R.string.error_reset_password, Toast.LENGTH_LONG).show();
            } else {
              toggleVisibility(true);
              Toast.makeText(getActivity(), R.string.error_generic, Toast.LENGTH_LONG).show();
            }
          }
        } catch (IOException e) {
          toggleVisibility(true);
          Log.e(TAG, e.getMessage());
          Toast.makeText(getActivity(), R.string.error_generic, Toast.LENGTH_LONG).show();
        }
      }

      @Override
      public void onFailure(Call<ResponseBody> call, Throwable t) {
        // The dialog may be gone by now: cancelled, or left with its screen.
        if (!isAdded()) {
          return;
        }
        toggleVisibility(true);
        Log.e(TAG, t.getMessage());
        Toast.makeText(getActivity(), R.string.error_generic, Toast.LENGTH_LONG).show();
      }
    });
  }

  /**
   * A true argument shows the form and enables OK with the progress bar hidden; false does the
   * opposite. Needs the dialog, which exists once it is shown.
   */
  private void toggleVisibility(boolean visible) {
    mProgressBar.setVisibility(visible ? View.GONE : View.VISIBLE);
    mNewPasswordLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    mConfirmLayout.setVisibility(visible ? View.VISIBLE : View.GONE);

    AlertDialog dialog = (AlertDialog) getDialog();
    Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
    positive.setEnabled(visible);
  }
}
