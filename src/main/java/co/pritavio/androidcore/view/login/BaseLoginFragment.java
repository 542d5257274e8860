package co.pritavio.androidcore.view.login;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;

import co.pritavio.androidcore.AnalyticsHelper;
import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.Utils;
import co.pritavio.androidcore.service.UserService;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;

/**
 * Base of the login screens. The host activity is the listener; the screen's API calls are kept in
 * mCalls and cancelled when the screen goes away.
 */
public class BaseLoginFragment extends Fragment {

  protected LoginEventInterface mListener;
  protected PreferenceHelper mPrefs;
  protected UserService mUserService;
  protected AnalyticsHelper mAnalytics;
  protected ProgressDialog mProgressDialog;
  /**
   * The activity's coordinator, which the screen's snackbars attach to.
   */
  protected View mParentContainer;
  protected final List<Call<ResponseBody>> mCalls = new ArrayList<>();

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    mListener = (LoginEventInterface) context;
    mPrefs = PreferenceHelper.getInstance(context);
    mUserService = Utils.getUserService(context);
    mAnalytics = AnalyticsHelper.getInstance(context);
    mProgressDialog = new ProgressDialog(context);
    mProgressDialog.setCancelable(false);
  }

  @Override
  public void onStart() {
    super.onStart();
    mParentContainer = requireActivity().findViewById(R.id.coordinator);
  }

  @Override
  public void onDestroy() {
    for (Call<ResponseBody> call : mCalls) {
      call.cancel();
    }
    super.onDestroy();
  }
}
