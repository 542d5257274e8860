/*
 * Collects an email address twice during login, checks the two entries, and saves the address to
 * the user's communication preferences. The next button and the keyboard's submit action on the
 * confirm field both call saveEmail, which validates the input and then calls updateEmail to send
 * the request with the current credentials. On success it hands the address to the login listener
 * through onEmailConfirmed. On failure it shows a generic error and leaves the form for another
 * try.
 */
package co.pritavio.androidcore.view.login;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import co.pritavio.androidcore.AuthCallback;
import co.pritavio.androidcore.Log;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.Utils;
import co.pritavio.androidcore.model.ErrorBody;
import co.pritavio.androidcore.model.user.UpdateCommprefsRequest;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;

import java.util.regex.Pattern;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class GetEmailFragment extends BaseLoginFragment
{
    private static final String TAG = GetEmailFragment.class.getName();

    private static final Pattern EMAIL_PATTERN = Pattern.compile("(.+)@(.{2,})\\.(.{2,})");

    private TextInputEditText      mEmailView;
    private TextInputEditText      mConfirmView;
    private Button                 mNextButton;

    public static GetEmailFragment newInstance()
    {
        return new GetEmailFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_user_email, container, false);

        mEmailView = view.findViewById(R.id.email);
        mConfirmView = view.findViewById(R.id.confirm_email);
        mNextButton = view.findViewById(R.id.next_button);

        mConfirmView.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent)
            {
                // Reacts to the layout's own IME action id or to IME_NULL, which a hardware Enter
                // key sends.
                if (id == getResources().getInteger(R.integer.login_ime_id) || id == EditorInfo.IME_NULL)
                {
                    // A hardware Enter delivers both key down and key up, so acting only on down,
                    // or on the null event from a soft keyboard action, saves once per press.
                    if (keyEvent == null || keyEvent.getAction() == KeyEvent.ACTION_DOWN)
                    {
                        // Submitting from the keyboard saves the email like the next button
                        Utils.hideKeyboard(mConfirmView);
                        saveEmail();
                        return true;
                    }
                }
                return false;
            }
        });

        mNextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                saveEmail();
            }
        });

        Utils.setColors(getActivity(),
                  mProgressDialog,
                  mEmailView,
                  mConfirmView,
                  mNextButton);

        return view;
    }

    private void saveEmail()
    {
        String email = mEmailView.getText().toString().toLowerCase();

        if (!EMAIL_PATTERN.matcher(email).matches())
        {
            Snackbar.make(mParentContainer, R.string.email_not_valid, Snackbar.LENGTH_LONG).show();
            mEmailView.requestFocus();
        }
        else if (!email.equals(mConfirmView.getText().toString().toLowerCase()))
        {
            Snackbar.make(mParentContainer, R.string.emails_do_not_match, Snackbar.LENGTH_LONG).show();
            mConfirmView.requestFocus();
        }
        else
        {
            updateEmail(email);
        }
    }

    private void updateEmail(final String email)
    {
        mProgressDialog.setMessage(getString(R.string.verifying));
        mProgressDialog.show();

        Utils.hideKeyboard(mConfirmView);

        UpdateCommprefsRequest request = new UpdateCommprefsRequest();
        request.email = email;

        // The auth header comes from the credentials held by the listener and the tenant from the
        // stored config, and the call is added to the base class's mCalls list.
        Call<ResponseBody> call = mUserService.updateCommprefs(mListener.getCredentials().getBasicAuth(), mPrefs.getConfig().tenant_id, request);
        mCalls.add(call);
        call.enqueue(new AuthCallback(getActivity())
        {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response)
            {
                mProgressDialog.dismiss();
                mListener.onEmailConfirmed(email);
            }

            @Override
            public void onFail(Call<ResponseBody> call, ErrorBody errorBody, Throwable t)
            {
                // The progress dialog is dismissed on both outcomes before anything else.
                mProgressDialog.dismiss();
                Log.e(TAG, "error soliciting user email: " + t.getMessage());
                Snackbar.make(mParentContainer, R.string.error_generic, Snackbar.LENGTH_LONG).show();
            }
        });
    }
}
