package com.chaos.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Stand-in for the PinView widget, which no registry here serves: a plain edit text with the one
 * member of its own that the MFA screen calls.
 */
public class PinView extends AppCompatEditText {

  public PinView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setLineColor(ColorStateList colors) {
    setBackgroundTintList(colors);
  }
}
