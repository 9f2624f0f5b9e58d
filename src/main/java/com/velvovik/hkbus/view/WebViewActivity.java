package com.velvovik.hkbus.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvovik.hkbus.R;

/**
 * Shows one web page, such as the terms or the privacy policy, under the title it is given.
 * Extras: "TITLE" and "URL".
 */
public class WebViewActivity extends Activity {

    ProgressBar progress_bar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        Bundle extras = getIntent().getExtras();

        ImageView button_back = (ImageView) findViewById(R.id.button_back);
        button_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onBackPressed();
            }
        });

        TextView title_field = (TextView) findViewById(R.id.title);
        title_field.setText(extras.getString("TITLE"));

        progress_bar = (ProgressBar) findViewById(R.id.progress_bar);

        // Links inside the page open in the same view.
        WebView web_view = (WebView) findViewById(R.id.web_view);
        web_view.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                progress_bar.setVisibility(View.GONE);
            }
        });
        web_view.loadUrl(extras.getString("URL"));
    }
}
