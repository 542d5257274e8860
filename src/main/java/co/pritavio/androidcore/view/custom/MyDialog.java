package co.pritavio.androidcore.view.custom;

import android.content.Intent;

/**
 * Dialogs that hand a result back to their host.
 */
public interface MyDialog {

  interface OnDialogResultListener {
    void onDialogResult(int requestCode, boolean success, Intent data);
  }
}
