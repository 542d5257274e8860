/*
 * Shows a dialog that asks for a username and requests a password reset for it under the
 * configured tenant. onCreateDialog builds the view from the hint and message arguments. onStart
 * replaces the OK button's click handling so the dialog stays open while the text is checked and
 * sent, and forgotPassword posts the request and updates the view from the response. The progress
 * bar and the input layout swap visibility: the input hides while a request runs and comes back
 * after a failure, while success shows a snackbar on the host's coordinator and dismisses the
 * dialog.
 */
package co.pritavio.androidcore.view.login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import co.pritavio.androidcore.AnalyticsHelper;
import co.pritavio.androidcore.ColorHelper;
import co.pritavio.androidcore.Log;
import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.Utils;
import co.pritavio.androidcore.model.ErrorBody;
import co.pritavio.androidcore.model.parser.GsonHelper;
import co.pritavio.androidcore.model.user.ForgotPasswordRequest;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ForgotPasswordDialog extends DialogFragment
{
    private static final String TAG = ForgotPasswordDialog.class.getName();

    /**
     * The caller must put these keys in the fragment's arguments, each as a string: the dialog
     * message, the field hint, and the toast shown when OK is pressed with an empty field.
     */
    public static final String ARG_MESSAGE     = "ForgotPasswordDialog.Message";
    public static final String ARG_HINT        = "ForgotPasswordDialog.Hint";
    public static final String ARG_EMPTY_ERROR = "ForgotPasswordDialog.EmptyError";

    private TextInputLayout   mEditLayout;
    private TextInputEditText mEditText;
    private ProgressBar       mProgressBar;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // The view is inflated with a null parent because the AlertDialog supplies the container
        // through setView.
        final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_forgot_password, null);
        mEditLayout = view.findViewById(R.id.edit_layout);
        mEditText = view.findViewById(R.id.edit);
        mProgressBar = view.findViewById(R.id.progress_bar);

        // The same hint string also serves as the field's content description for accessibility.
        mEditLayout.setHint(getArguments().getString(ARG_HINT));
        mEditText.setContentDescription(getArguments().getString(ARG_HINT));

        Utils.setColors(getActivity(), null, mEditText, mProgressBar);

        // Both buttons get null listeners here, and the OK behaviour is attached in onStart.
        return new AlertDialog.Builder(getActivity(), R.style.DialogTheme)
            .setView(view)
            .setMessage(getArguments().getString(ARG_MESSAGE))
            .setPositiveButton(android.R.string.ok, null)
            .setNegativeButton(android.R.string.cancel, null)
            .create();
    }

    @Override
    public void onStart()
    {
        // DialogFragment shows the dialog during super.onStart, so the AlertDialog buttons exist
        // only after this call.
        super.onStart();

        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog == null)
        {
            return;
        }

        Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        Button cancelButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);

        int color = ColorHelper.improvedTextColorContrast(getActivity());

        okButton.setTextColor(color);
        cancelButton.setTextColor(color);

        // Setting a listener directly on the button replaces the AlertDialog handler that would
        // dismiss on any click, so OK closes the dialog only through dismiss after a successful
        // request, while Cancel keeps the default dismissing behaviour.
        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // isEmpty catches null and zero-length text, but whitespace-only input such as " "
                // is still sent as is.
                if (!TextUtils.isEmpty(mEditText.getText()))
                {
                    forgotPassword(mEditText.getText().toString());
                }
                else
                {
                    Toast.makeText(getActivity(), getArguments().getString(ARG_EMPTY_ERROR), Toast.LENGTH_LONG).show();
                    mEditText.requestFocus();
                }
            }
        });
    }

    private void forgotPassword(String username)
    {
        // The input is hidden while the call runs, and each failure path below restores it.
        mProgressBar.setVisibility(View.VISIBLE);
        mEditLayout.setVisibility(View.GONE);

        Utils.hideKeyboard(mEditText);
        AnalyticsHelper.getInstance(getActivity()).sendForgotPasswordEvent();

        // The request carries the typed username plus the tenant id from the stored config.
        ForgotPasswordRequest request = ForgotPasswordRequest.newPasswordRequest(username, PreferenceHelper.getInstance(getActivity()).getConfig().tenant_id);
        Utils.getUserService(getActivity()).forgotPassword(request).enqueue(new Callback<ResponseBody>()
        {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
            {
                // The dialog may be gone by now: cancelled, or left with its screen.
                if (!isAdded())
                {
                    return;
                }
                try
                {
                    // isSuccessful covers HTTP status codes 200 to 299.
                    if (response.isSuccessful())
                    {
                        Snackbar.make(getActivity().findViewById(R.id.coordinator), R.string.forgot_password_sent, Snackbar.LENGTH_LONG).show();
                        dismiss();
                    }
                    else if (response.errorBody() != null)
                    {
                        // string() reads the error body and can throw an IOException, which the
                        // catch below handles; a body that does not parse to an ErrorBody yields
                        // null and falls through to the generic message.
                        ErrorBody errorBody = GsonHelper.getInstance().getObjectFromJson(response.errorBody().string(), ErrorBody.class);
                        if (errorBody != null)
                        {
                            Log.e(TAG, String.format("error calling forgot username, code: %s, detail: %s ", errorBody.code, errorBody.detail));
                            mProgressBar.setVisibility(View.GONE);
                            mEditLayout.setVisibility(View.VISIBLE);
                            // The detail text from the server is shown to the user directly.
                            Toast.makeText(getActivity(), errorBody.detail, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            mProgressBar.setVisibility(View.GONE);
                            mEditLayout.setVisibility(View.VISIBLE);
                            Toast.makeText(getActivity(), R.string.error_generic, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                catch (IOException e)
                {
                    mProgressBar.setVisibility(View.GONE);
                    mEditLayout.setVisibility(View.VISIBLE);
                    Log.e(TAG, e.getMessage());
                    Toast.makeText(getActivity(), R.string.error_generic, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t)
            {
                // The dialog may be gone by now: cancelled, or left with its screen.
                if (!isAdded())
                {
                    return;
                }
                // onFailure runs on network or conversion errors where no response arrived.
                mProgressBar.setVisibility(View.GONE);
                mEditLayout.setVisibility(View.VISIBLE);
                Log.e(TAG, t.getMessage());
                Toast.makeText(getActivity(), R.string.error_generic, Toast.LENGTH_LONG).show();
            }
        });
    }
}
