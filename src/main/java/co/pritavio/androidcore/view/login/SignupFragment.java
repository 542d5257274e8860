/*
 * Start screen that offers two paths: create an account or log in. Each button replaces the
 * content of fragment_container with a new fragment and adds the change to the back stack, so Back
 * returns to this screen.
 */
package co.pritavio.androidcore.view.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import co.pritavio.androidcore.R;
import co.pritavio.androidcore.Utils;

public class SignupFragment extends Fragment {

  private static final String TAG = SignupFragment.class.getName();

  public static SignupFragment newInstance() {
    return new SignupFragment();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.fragment_signup, container, false);
    Button createAccountButton = view.findViewById(R.id.create_account_button);
    TextView loginButton = view.findViewById(R.id.login_button);

    createAccountButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // commitAllowingStateLoss still commits after the activity has saved its state, where
        // commit would throw, at the cost that the change can be lost if that state is later
        // restored.
        getFragmentManager()
            .beginTransaction()
            .replace(R.id.fragment_container, LookupAnonymousUserFragment.newInstance())
            .addToBackStack(null)
            .commitAllowingStateLoss();
      }
    });

    loginButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        getFragmentManager()
            .beginTransaction()
            .replace(R.id.fragment_container, LoginFragment.newInstance())
            .addToBackStack(null)
            .commitAllowingStateLoss();
      }
    });

    // Applies the app's colors to both buttons, as the other login screens do.
    Utils.setColors(getActivity(), null, createAccountButton, loginButton);

    return view;
  }
}
