package co.pritavio.androidcore;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

/**
 * The app's colors.
 */
public class ColorHelper {

  public static int getPrimaryColor(Context context) {
    return ContextCompat.getColor(context, R.color.colorPrimary);
  }

  public static ColorStateList getPrimaryColorStateList(Context context) {
    return ColorStateList.valueOf(getPrimaryColor(context));
  }

  /**
   * @return the primary color when it reads well as text on a light background, else black
   */
  public static int improvedTextColorContrast(Context context) {
    int primary = getPrimaryColor(context);
    return ColorUtils.calculateContrast(primary, Color.WHITE) >= 4.5 ? primary : Color.BLACK;
  }
}
