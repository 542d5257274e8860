/*
 * Looks up an anonymous user's onboarding record from a last name plus two identifiers whose kinds
 * come from the app config, then fetches that record's onboarding info and passes it to the
 * listener. onCreateView rebuilds the form so it shows only the fields the config asks for, and
 * wires auto-advancing birthday fields and submit triggers to lookupUser. lookupUser checks the
 * birthday, sends the lookup request, and on success chains into getOnboardingInfo with the first
 * returned onboarding code. Both requests are added to the inherited mCalls list, and every error
 * ends in a Snackbar on mParentContainer.
 */
package co.pritavio.androidcore.view.login;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import co.pritavio.androidcore.Log;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.Utils;
import co.pritavio.androidcore.model.ErrorBody;
import co.pritavio.androidcore.model.parser.GsonHelper;
import co.pritavio.androidcore.model.user.GetOnboardingInfoResponse;
import co.pritavio.androidcore.model.user.OnboardingLookupResponse;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LookupAnonymousUserFragment extends BaseLoginFragment {
	private static final String TAG = LookupAnonymousUserFragment.class.getName();
	/**
	 * The user types month-day-year, but the lookup request carries year-month-day, so
	 * "03-07-1990" is sent as "1990-03-07".
	 */
	private final static String ENTRY_DATE_FORMAT = "MM-dd-yyyy";
	private final static String LOOKUP_DATE_FORMAT = "yyyy-MM-dd";

	/**
	 * Error code in a failed lookup response that selects the PIN message; any other code gets the
	 * generic lookup error.
	 */
	private static final String ERROR_CODE_ONB_PIN_ERROR = "ONBOARD_PIN_MISMATCH";

	/**
	 * Value of the identifier-type settings that means the identifier is a birth date; it is a
	 * compile-time constant, so it can serve as a case label.
	 */
	private static final String DOB = "DOB";

	private TextInputEditText mLastNameView;
	private AppCompatEditText mBirthdayMMView;
	private AppCompatEditText mBirthdayDDView;
	private AppCompatEditText mBirthdayYYYYView;
	private TextInputEditText mSecondIDView;
	private TextInputEditText mThirdIDView;
	private Button mNextButton;

	/**
	 * Submit handler for the keyboard action on whichever field holds the last identifier: the
	 * third ID field, or the year field when the third identifier is DOB.
	 */
	TextView.OnEditorActionListener lookupListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
			// Matches either the configured IME action id or IME_NULL, which is the id sent when
			// Enter is pressed instead of an action button.
			if (id == getResources().getInteger(R.integer.login_ime_id) || id == EditorInfo.IME_NULL) {
				// The lookup runs only on the key-down event, or on an action with no key event. The
				// matching key-up returns false, so one key press triggers a single lookup.
				if (keyEvent == null || keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
					Utils.hideKeyboard(mThirdIDView);
					lookupUser();
					return true;
				}
			}
			return false;
		}
	};

	public LookupAnonymousUserFragment() {
	}

	public static LookupAnonymousUserFragment newInstance() {
		return new LookupAnonymousUserFragment();
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState
	) {
		View view = inflater.inflate(R.layout.fragment_lookup_anonymous_user, container, false);

		LinearLayout parentLayout = view.findViewById(R.id.parent_layout);
		View lastNameLayout = view.findViewById(R.id.last_name_layout);

		mLastNameView = view.findViewById(R.id.last_name);

		View dobLabel = view.findViewById(R.id.dob_label);
		View dobLayout = view.findViewById(R.id.dob_layout);

		mBirthdayMMView = view.findViewById(R.id.birthday_mm);
		mBirthdayDDView = view.findViewById(R.id.birthday_dd);
		mBirthdayYYYYView = view.findViewById(R.id.birthday_yyyy);

		final TextInputLayout secondIdLayout = view.findViewById(R.id.second_id_layout);
		mSecondIDView = view.findViewById(R.id.second_id);

		final TextInputLayout thirdIdLayout = view.findViewById(R.id.third_id_layout);
		mThirdIDView = view.findViewById(R.id.third_id);

		mNextButton = view.findViewById(R.id.next_button);

		// The views are already held by the local references above, so the container is cleared
		// and only the configured fields are added back. The order of the addView calls sets the
		// on-screen order: last name, second identifier, third identifier, then the button.
		parentLayout.removeAllViews();

		parentLayout.addView(lastNameLayout);

		// The second identifier's type picks the second field; a type not listed here adds no
		// field.
		switch(mPrefs.getConfig().application.second_onboarding_identifier_type) {
			case DOB:
				parentLayout.addView(dobLabel);
				parentLayout.addView(dobLayout);
				// When the birthday is the second identifier, a full four-digit year moves focus
				// on to the third identifier field.
				mBirthdayYYYYView.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {

					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {

					}

					@Override
					public void afterTextChanged(Editable s) {
						if (s.length() == 4) {
							mThirdIDView.requestFocus();
						}
					}
				});
				break;
			case "SourceID":
			case "SSOID":
			case "Email":
				parentLayout.addView(secondIdLayout);
				// The hint shows the label text set in the config, not a fixed string.
				secondIdLayout.setHint(mPrefs.getConfig().application.second_onboarding_identifier);
				break;
			default:
				break;
		}

		// The third identifier's type picks the last field and attaches lookupListener to it, so
		// the keyboard action there submits the form.
		switch(mPrefs.getConfig().application.third_onboarding_identifier_type) {
			case "Email":
			case "SourceID":
			case "SSOID":
				parentLayout.addView(thirdIdLayout);
				thirdIdLayout.setHint(mPrefs.getConfig().application.third_onboarding_identifier);
				mThirdIDView.setOnEditorActionListener(lookupListener);
				break;
			case DOB:
				parentLayout.addView(dobLabel);
				parentLayout.addView(dobLayout);
				mBirthdayYYYYView.setOnEditorActionListener(lookupListener);
				// When the birthday is the last identifier, reaching four year digits submits at
				// once. Any edit that leaves exactly four characters fires lookupUser again.
				mBirthdayYYYYView.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {

					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {

					}

					@Override
					public void afterTextChanged(Editable s) {
						if (s.length() == 4) {
							Utils.hideKeyboard(mBirthdayYYYYView);
							lookupUser();
						}
					}
				});
				break;
			default:
				break;
		}

		// Month and day watchers are added whatever the config, so two digits move focus from
		// month to day and then from day to year.
		mBirthdayMMView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if(s.length() == 2) {
					mBirthdayDDView.requestFocus();
				}
			}
		});

		mBirthdayDDView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if(s.length() == 2) {
					mBirthdayYYYYView.requestFocus();
				}
			}
		});

		// The button is added last, so it always sits below the identifier fields.
		parentLayout.addView(mNextButton);

		mNextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				lookupUser();
			}
		});
		Utils.setColors(getActivity(), mProgressDialog, mLastNameView, mBirthdayMMView, mBirthdayDDView, mBirthdayYYYYView, mSecondIDView, mThirdIDView, mNextButton);
		return view;
	}

	// Converts the entered MM-dd-yyyy date to yyyy-MM-dd; null if it is not a valid date.
	private String getBirthdayString() {
		// Empty fields give "--", which fails to parse, so the method returns null.
		String userEntryDateString = mBirthdayMMView.getText().toString()
			+ "-" +
			mBirthdayDDView.getText().toString()
			+ "-" +
			mBirthdayYYYYView.getText().toString();

		SimpleDateFormat userEntryDateFormat = new SimpleDateFormat(ENTRY_DATE_FORMAT);
		// Non-lenient parsing rejects out-of-range input such as month 13 or "02-30-1990" rather
		// than rolling it into a later month.
		userEntryDateFormat.setLenient(false);

		SimpleDateFormat lookupDateFormat = new SimpleDateFormat(LOOKUP_DATE_FORMAT, Locale.US);

		try {
			Date date = userEntryDateFormat.parse(userEntryDateString);
			return lookupDateFormat.format(date);
		} catch (ParseException e) {
			Log.d(TAG, String.format("un-parsable date: %s", userEntryDateString));
			return null;
		}
	}

	private void lookupUser() {
		// The birthday is computed on every call but is used only in the slots whose type is DOB.
		String birthday = getBirthdayString();
		// A valid birthday is required before any request is sent when an identifier type is DOB.
		if((mPrefs.getConfig().application.second_onboarding_identifier_type.equals(DOB) || mPrefs.getConfig().application.third_onboarding_identifier_type.equals(DOB)) && TextUtils.isEmpty(birthday)) {
			Snackbar.make(mParentContainer, R.string.error_invalid_birthday, Snackbar.LENGTH_LONG).show();
			return;
		}
		// Each identifier slot receives either the reformatted birthday or the text of its own
		// field, depending on that slot's type. The tenant id comes from the config.
		Call<ResponseBody> call = mUserService.lookupAnonymousUser(mPrefs.getConfig().tenant_id, mLastNameView.getText().toString(), mPrefs.getConfig().application.second_onboarding_identifier_type.equals(DOB) ? birthday : mSecondIDView.getText().toString(), mPrefs.getConfig().application.third_onboarding_identifier_type.equals(DOB) ? birthday : mThirdIDView.getText().toString());

		// The call is recorded in the inherited mCalls list, as the later onboarding-info call
		// also is.
		mCalls.add(call);

		call.enqueue(new Callback<ResponseBody>() {
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				try {
					// Only the first onboarding link is used. A null parse result or an empty link
					// list ends the flow with no message.
					if (response.isSuccessful()) {
						OnboardingLookupResponse lookupResponse = GsonHelper.getInstance().getObjectFromJson(response.body().string(), OnboardingLookupResponse.class);
						if (lookupResponse != null && !lookupResponse.onboarding_links.isEmpty()) {
							OnboardingLookupResponse.OnboardingLink link = lookupResponse.onboarding_links.get(0);
							getOnboardingInfo(link.onboarding_code);
						}
					} else if (response.errorBody() != null) {
						ErrorBody error = GsonHelper.getInstance().getObjectFromJson(response.errorBody().string(), ErrorBody.class);
						if (error != null) {
							Log.e(TAG, String.format("code: %s, detail: %s ", error.code, error.detail));
							// A null code is mapped to "" because switching on a null String
							// throws. "" then falls through to the generic message.
							switch (error.code != null ? error.code : "") {
								case ERROR_CODE_ONB_PIN_ERROR:
									Snackbar.make(mParentContainer, R.string.error_invalid_pin, Snackbar.LENGTH_LONG).show();
									break;
								default:
									Snackbar.make(mParentContainer, R.string.error_onboarding_lookup_generic, Snackbar.LENGTH_LONG).show();
							}
						} else {
							Snackbar.make(mParentContainer, R.string.error_onboarding_lookup_generic, Snackbar.LENGTH_LONG).show();
						}
					}
				} catch (IOException e) {
					// Reached when reading the response or error body as a string fails; the user
					// sees the generic lookup error.
					Log.e(TAG, e.getMessage());
					Snackbar.make(mParentContainer, R.string.error_onboarding_lookup_generic, Snackbar.LENGTH_LONG).show();
				}
			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {
				// Transport-level failure, such as no connection, where no HTTP response arrived.
				Log.e(TAG, t.getMessage());
				Snackbar.make(mParentContainer, R.string.error_onboarding_lookup_generic, Snackbar.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Second step of the lookup: fetches the onboarding details for the code found by lookupUser.
	 * On success it gives the listener the first onboarding entry and only then reports the code
	 * as validated, so setOnboardingInfo runs before onLookupUserValidated.
	 */
	private void getOnboardingInfo(final String onboardingCode) {
		Call<ResponseBody> call = mUserService.getOnboardingInfo(onboardingCode, mPrefs.getConfig().tenant_id);

		mCalls.add(call);

		call.enqueue(new Callback<ResponseBody>() {
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				try {
					if (response.isSuccessful()) {
						GetOnboardingInfoResponse onboardingInfoResponse = GsonHelper.getInstance().getObjectFromJson(response.body().string(), GetOnboardingInfoResponse.class);
						// A null parse result or an empty onboarding list leaves the screen as it
						// is, with no callback and no message.
						if (onboardingInfoResponse != null && !onboardingInfoResponse.onboarding.isEmpty()) {
							mListener.setOnboardingInfo(onboardingInfoResponse.onboarding.get(0));
							mListener.onLookupUserValidated(onboardingCode);
						}
					} else if (response.errorBody() != null) {
						ErrorBody error = GsonHelper.getInstance().getObjectFromJson(response.errorBody().string(), ErrorBody.class);
						// Unlike the lookup step, every error code here gets the same generic
						// message; the code and detail are only logged.
						if (error != null) {
							Log.e(TAG, String.format("code: %s, detail: %s ", error.code, error.detail));
							Snackbar.make(mParentContainer, R.string.error_onboarding_lookup_generic, Snackbar.LENGTH_LONG).show();
						} else {
							Snackbar.make(mParentContainer, R.string.error_onboarding_lookup_generic, Snackbar.LENGTH_LONG).show();
						}
					}
				} catch (IOException e) {
					Log.e(TAG, e.getMessage());
					Snackbar.make(mParentContainer, R.string.error_onboarding_lookup_generic, Snackbar.LENGTH_LONG).show();
				}
			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {
				// Network failures on this step show the same generic error as the lookup step.
				Log.e(TAG, t.getMessage());
				Snackbar.make(mParentContainer, R.string.error_onboarding_lookup_generic, Snackbar.LENGTH_LONG).show();
			}
		});
	}
}
