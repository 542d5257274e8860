/*
 * Forwards a verification code from the SMS Retriever to the rest of the app. The receiver drops
 * any other action and any status other than SUCCESS. It then scans the message text for a
 * six-digit number and sends the first one it finds in an in-process broadcast, so only local
 * receivers of ACTION_MFA_CODE_RECEIVED get the code.
 */
package co.pritavio.androidcore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Receives the SMS Retriever's broadcast and hands the six-digit code of the message on to the
 * MFA screen as a local broadcast.
 */
public class MySMSBroadcastReceiver extends BroadcastReceiver {

  public static final String ACTION_MFA_CODE_RECEIVED = "co.pritavio.androidcore.MFA_CODE_RECEIVED";
  public static final String EXTRA_CODE = "MySMSBroadcastReceiver.Code";
  /**
   * The word boundaries on both sides stop a longer number from matching. In "code 1234567"
   * nothing matches, while in "code 123456." the match is 123456.
   */
  private static final Pattern CODE_PATTERN = Pattern.compile("\\b\\d{6}\\b");

  @Override
  public void onReceive(Context context, Intent intent) {
    if (!SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
      return;
    }
    Bundle extras = intent.getExtras();
    // A missing status or any status other than SUCCESS ends here without a broadcast.
    Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
    if (status != null && status.getStatusCode() == CommonStatusCodes.SUCCESS) {
      // A missing message text is read as empty, so find fails and nothing is sent.
      Matcher matcher = CODE_PATTERN.matcher(extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE, ""));
      // Only the first match is forwarded, even when the message holds several six-digit numbers.
      if (matcher.find()) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_MFA_CODE_RECEIVED)
            .putExtra(EXTRA_CODE, matcher.group()));
      }
    }
  }
}
