/*
 * Builds its whole screen in code: a single TextView showing the title of the stored application's
 * home page.
 */
package co.pritavio.androidcore.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import co.pritavio.androidcore.PreferenceHelper;

/**
 * Shows the stored application's home page.
 */
public class HomeActivity extends AppCompatActivity {

  public static Intent newIntent(Context context) {
    return new Intent(context, HomeActivity.class);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    TextView title = new TextView(this);
    // This needs stored content with a home page, because getHomePage returns null when there is
    // none.
    title.setText(PreferenceHelper.getInstance(this).getHomePage().title);
    setContentView(title);
  }
}
