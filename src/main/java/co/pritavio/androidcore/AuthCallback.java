package co.pritavio.androidcore;

import android.content.Context;

import co.pritavio.androidcore.model.ErrorBody;
import co.pritavio.androidcore.model.parser.GsonHelper;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Callback for API calls: onSuccess for a successful answer; onFail for an error answer (with its
 * body, or null when it has none) or a failed call. A cancelled call reports nothing.
 */
public abstract class AuthCallback implements Callback<ResponseBody> {

  public AuthCallback(Context context) {
  }

  public abstract void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response);

  public abstract void onFail(Call<ResponseBody> call, ErrorBody errorBody, Throwable t);

  @Override
  public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
    if (response.isSuccessful()) {
      onSuccess(call, response);
      return;
    }
    ErrorBody errorBody = null;
    try {
      errorBody = GsonHelper.getInstance().getObjectFromJson(response.errorBody().string(), ErrorBody.class);
    } catch (IOException e) {
      Log.e(AuthCallback.class.getName(), e.getMessage());
    }
    onFail(call, errorBody, new IOException("HTTP " + response.code()
        + (errorBody != null ? ": " + errorBody.detail : "")));
  }

  @Override
  public void onFailure(Call<ResponseBody> call, Throwable t) {
    if (!call.isCanceled()) {
      onFail(call, null, t);
    }
  }
}
