package co.pritavio.androidcore;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.pritavio.androidcore.service.UserService;

import java.util.Locale;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class Utils {

  /**
   * @return the API at the address that the tenant config names
   */
  public static UserService getUserService(Context context) {
    return new Retrofit.Builder()
        .baseUrl(PreferenceHelper.getInstance(context).getConfig().api_url)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(UserService.class);
  }

  /**
   * Gives the views the app's primary color: buttons and fields as a tint, links as their text.
   * A progress dialog takes its colors from the theme.
   */
  public static void setColors(Activity activity, ProgressDialog progressDialog, View... views) {
    ColorStateList primary = ColorHelper.getPrimaryColorStateList(activity);
    for (View view : views) {
      if (view instanceof CompoundButton) {
        ((CompoundButton) view).setButtonTintList(primary);
      } else if (view instanceof Button || view instanceof EditText) {
        view.setBackgroundTintList(primary);
      } else if (view instanceof ProgressBar) {
        ((ProgressBar) view).setIndeterminateTintList(primary);
      } else if (view instanceof TextView) {
        ((TextView) view).setTextColor(ColorHelper.improvedTextColorContrast(activity));
      }
    }
  }

  public static void hideKeyboard(View view) {
    InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
  }

  public static void showKeyboard(Context context) {
    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
  }

  /**
   * @return the Iconify markup for the icon with the given key, such as "{fa-lock}"
   */
  public static String getBracketedIconifyString(String key) {
    return "{" + key + "}";
  }

  public static String toBcp47LanguageCode(Locale locale) {
    return locale.toLanguageTag();
  }
}
