/*
 * Shows a route's details page from the transit API inside a WebView. The URL carries the user's
 * UUID from UserPreferences and the ROUTE_ID argument, built by concatenation, so route 42 gives
 * get_route_details?uuid=<uuid>&route_id=42. Links tapped in the page open through an external
 * ACTION_VIEW handler instead of in the WebView, and the load indicator is hidden once a page
 * finishes loading.
 */
package com.velvovik.hkbus.view.route;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.velvovik.hkbus.R;
import com.velvovik.hkbus.utilities.UserPreferences;

public class RouteDetailsWebViewFragment extends Fragment {

    ProgressBar webview_load_indicator;

    public RouteDetailsWebViewFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_route_details_web_view, container, false);

        Bundle extras = getArguments();
        int route_id = extras.getInt("ROUTE_ID");

        webview_load_indicator = (ProgressBar) view.findViewById(R.id.webview_load_indicator);
        WebView web_view = (WebView) view.findViewById(R.id.webview);
        web_view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Open Link with browser
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                getActivity().startActivity(i);
                // Returning true stops the WebView from loading the link itself, because the
                // started activity handles it.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Hidden after each finished page; nothing in this class makes it visible again.
                webview_load_indicator.setVisibility(View.GONE);
            }
        });

        UserPreferences pref = new UserPreferences(getActivity());
        String uuid = pref.getUUID();
        String base_url = "http://transit.example/api/route/get_route_details";
        String url = base_url + "?uuid=" + uuid + "&route_id=" + Integer.toString(route_id);
        web_view.loadUrl(url);
        return view;
    }
}
