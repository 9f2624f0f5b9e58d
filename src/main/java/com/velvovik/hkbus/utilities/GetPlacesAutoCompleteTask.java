package com.velvovik.hkbus.utilities;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Looks up place names that match a typed query, for the start and end fields of the
 * point-to-point search. The names come from the server's search suggestions of type LOCATION.
 */
public class GetPlacesAutoCompleteTask {
    private String query;
    private OnFinishListener listener;

    public interface OnFinishListener {
        public void onSuccessful(ArrayList<String> result);
    }

    public GetPlacesAutoCompleteTask(String query) {
        this.query = query;
    }

    public void setOnFinishListener(OnFinishListener listener) {
        this.listener = listener;
    }

    /**
     * A failed request or an unreadable answer gives no call back, so the last list stays.
     */
    public void execute() {
        RequestParams params = new RequestParams();
        params.put("q", query);

        AsyncHttpClient client = new AsyncHttpClient();
        client.get("http://transit.example/api/search/suggestions", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                ArrayList<String> places = new ArrayList<>();
                try {
                    JSONArray data = new JSONObject(response).getJSONArray("data");
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject o = data.getJSONObject(i);
                        if (o.getString("type").equals("LOCATION")) {
                            places.add(o.getString("suggestion"));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                if (listener != null) {
                    listener.onSuccessful(places);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable error) {
            }
        });
    }
}
