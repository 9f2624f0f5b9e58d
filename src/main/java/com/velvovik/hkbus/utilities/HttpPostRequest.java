/*
 * Sends a form POST with loopj's HTTP client and reports the response text to an optional
 * listener. The constructor adds device and app fields to the caller's map, and the setters choose
 * whether a blocking progress dialog is shown and whether the synchronous client is used. execute
 * reads those flags and posts; on either outcome it dismisses the dialog and calls the listener.
 * disableProgressBar and disableAsyncClient take effect only if called before execute.
 */
package com.velvovik.hkbus.utilities;

import android.app.ProgressDialog;
import android.content.Context;

import com.velvovik.hkbus.MainApplication;
import com.velvovik.hkbus.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.Map;

public class HttpPostRequest {
    private Context context;
    private UserPreferences sharedPref;
    private Map<String, String> params;
    private String url;
    private ProgressDialog progressDialog;
    private OnFinishListener listener;
    private boolean disableProgressDialog = false;
    private boolean useAsyncClient = true;

    public interface OnFinishListener {
        public void onSuccessful(String result);
        public void onFailed(String result);
    }

    public HttpPostRequest(Context context, String url, Map<String, String> params) {
        this.context = context;
        this.url = url;
        this.params = params;

        // The application object must be a MainApplication, or this cast throws
        // ClassCastException.
        MainApplication app = (MainApplication) context.getApplicationContext();
        sharedPref = app.sharedPref;
        // Writes into the caller's map, overwriting any uuid, version, platform or lang it already
        // held, so the caller sees these keys afterwards.
        params.put("uuid", sharedPref.getUUID());
        params.put("version", Helper.getVersion(context));
        params.put("platform", "android");
        params.put("lang", Helper.getLanguage());
    }

    public void setOnFinishListener(OnFinishListener listener) {
        this.listener = listener;
    }

    public void disableProgressBar() {
        disableProgressDialog = true;
    }

    public void disableAsyncClient() {
        useAsyncClient = false;
    }

    public void execute() {
        if(!disableProgressDialog) {
            // The user cannot dismiss the dialog; only the response callbacks below close it.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getResources().getString(R.string.please_wait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        RequestParams request_params = new RequestParams();

        for (Map.Entry<String, String> entry : params.entrySet()) {
            request_params.put(entry.getKey(), entry.getValue());
        }

        // The async client returns at once and runs the handler later, while SyncHttpClient blocks
        // the calling thread until the handler has run.
        if(useAsyncClient) {
            AsyncHttpClient client = new AsyncHttpClient();
            client.post(url, request_params, new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String response) {
                    // progressDialog is null when the dialog was disabled, hence the check.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // The listener field is read only when the response arrives, so with the async
                    // client a listener set just after execute may still be called.
                    if (listener != null) {
                        listener.onSuccessful(response);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String response, Throwable error) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    if (listener != null) {
                        // Failures pass only the response body to onFailed; the status code and
                        // the error are dropped.
                        listener.onFailed(response);
                    }
                }
            });
        } else {
            SyncHttpClient client = new SyncHttpClient();
            client.post(url, request_params, new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String response) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    if (listener != null) {
                        listener.onSuccessful(response);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String response, Throwable error) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    if (listener != null) {
                        listener.onFailed(response);
                    }
                }
            });
        }
    }
}
