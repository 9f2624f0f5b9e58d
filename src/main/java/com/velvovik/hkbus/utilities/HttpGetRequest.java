/*
 * Builds a GET from the caller's params plus four common ones, optionally shows a blocking dialog,
 * and passes the response text to one listener. The constructor writes the common params into the
 * map it is given, so the caller's own map is changed. setOnFinishListener and disableProgressBar
 * take effect only when they are called before execute. execute starts the asynchronous request
 * and returns. The loopj handler closes the dialog on both outcomes and then calls the listener;
 * with no listener set, the response is dropped.
 */
package com.velvovik.hkbus.utilities;

import android.app.ProgressDialog;
import android.content.Context;

import com.velvovik.hkbus.MainApplication;
import com.velvovik.hkbus.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends params as the query string of a GET through the loopj client, with the same common
 * params and "please wait" dialog as HttpPostRequest. Callers with nothing to send pass null.
 */
public class HttpGetRequest {
    private Context context;
    private Map<String, String> params;
    private String url;
    private ProgressDialog progressDialog;
    private OnFinishListener listener;
    private boolean disableProgressDialog = false;

    public interface OnFinishListener {
        public void onSuccessful(String result);
        public void onFailed(String result);
    }

    public HttpGetRequest(Context context, String url, Map<String, String> params) {
        this.context = context;
        this.url = url;
        // A null map becomes an empty one, so the common params always have a map to go into.
        this.params = (params == null) ? new HashMap<String, String>() : params;

        // As in HttpPostRequest: uuid, version, platform and lang overwrite any same keys.
        UserPreferences sharedPref = ((MainApplication) context.getApplicationContext()).sharedPref;
        this.params.put("uuid", sharedPref.getUUID());
        this.params.put("version", Helper.getVersion(context));
        this.params.put("platform", "android");
        this.params.put("lang", Helper.getLanguage());
    }

    public void setOnFinishListener(OnFinishListener listener) {
        this.listener = listener;
    }

    /**
     * Must be called before execute to have any effect.
     */
    public void disableProgressBar() {
        disableProgressDialog = true;
    }

    public void execute() {
        if(!disableProgressDialog) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getResources().getString(R.string.please_wait));
            // Not cancellable: only the response handlers below close it, so the user waits until
            // the server answers or the request fails.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        RequestParams request_params = new RequestParams();
        // Copied entry by entry, so changes to the map after this point do not reach this request.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            request_params.put(entry.getKey(), entry.getValue());
        }

        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, request_params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                // The dialog is null when it was disabled before execute.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                if (listener != null) {
                    listener.onSuccessful(response);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable error) {
                // The dialog is closed on failure too; otherwise it would stay on screen, since it
                // cannot be cancelled.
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
