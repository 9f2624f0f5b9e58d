/*
 * Shows one place's details. It reads the item id, title and category from the launching intent,
 * requests the details from the place API, and renders the returned HTML in a WebView. The same
 * response supplies the place coordinates, which are kept in fields. When the page finishes
 * loading, the routes button appears. Tapping it opens a dialog that starts a route search to the
 * place from the current location, the saved home, or a start picked on the P2P search screen.
 * Route searches read the stored coordinates, which stay 0 until a response is parsed.
 */
package com.velvovik.hkbus.view.place;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velvovik.hkbus.R;
import com.velvovik.hkbus.object.HomeLocation;
import com.velvovik.hkbus.utilities.HttpGetRequest;
import com.velvovik.hkbus.utilities.ImageClickOnTouchListener;
import com.velvovik.hkbus.utilities.UserPreferences;
import com.velvovik.hkbus.view.p2psearch.P2PSearchActivity;
import com.velvovik.hkbus.view.p2psearch.P2PSearchResultActivity;
import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PlaceDetailsActivity extends Activity {

    UserPreferences pref;
    Resources res;

    WebView web_view;
    ProgressBar progress_bar;
    ImageView button_back;
    ImageView button_routes;

    /**
     * Set once from the launching intent's extras. item_id and category_id are sent back to the
     * API, and title is shown in the header and used as the route destination name.
     */
    String item_id;
    String title;
    int category_id;
    /**
     * Destination coordinates filled from the details response. They stay 0 if no response is
     * parsed, and searchRoute and gotoP2PSearchActivity pass them on as they are.
     */
    double lat = 0, lng = 0;
    String share_link = "";
    /**
     * HTML handed to the WebView; the empty default renders a blank page.
     */
    String content = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place_details);

        pref = new UserPreferences(this);
        res = getResources();

        Bundle extras = getIntent().getExtras();
        // Extras are written by PlaceListActivity.gotoPlaceDetailsActivity with these same keys; a
        // missing CATEGORY_ID reads as 0.
        item_id = extras.getString("ITEM_ID");
        title = extras.getString("TITLE");
        category_id = extras.getInt("CATEGORY_ID");

        // back button
        button_back = (ImageView)findViewById(R.id.button_back);
        button_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // title
        TextView title_field = (TextView)findViewById(R.id.title);
        title_field.setText(title);

        // progress bar
        progress_bar = (ProgressBar)findViewById(R.id.progress_bar);

        // web view
        web_view = (WebView)findViewById(R.id.web_view);
        web_view.getSettings().setJavaScriptEnabled(true);
        web_view.setWebViewClient(new WebViewClient() {
            // Every link the page tries to open goes to another app through an ACTION_VIEW intent.
            // Returning true stops the WebView navigating itself, so the detail page stays on
            // screen.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
                return true;
            }
            // button_routes is assigned after this client is set. This callback only fires once a
            // load has begun, and the load starts from the request sent at the end of onCreate, so
            // the field is set by then. The button also appears when content is empty.
            public void onPageFinished(WebView view, String url) {
                progress_bar.setVisibility(View.GONE);

                // make the routes button appear
                button_routes.setVisibility(View.VISIBLE);
            }
        });

        // button calculate routes
        button_routes = (ImageView)findViewById(R.id.button_routes);
        // Hidden until the page has loaded, so route choices are offered only after the response
        // has been handled.
        button_routes.setVisibility(View.GONE);
        button_routes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // opens dialog where user can choose HERE, HOME or another start point
                invokeNavigationChoices();
            }
        });
        button_routes.setOnTouchListener(new ImageClickOnTouchListener());

        // fetch the place details
        fetchPlaceDetails();
    }

    /**
     * Requests the details of item_id in category_id, identified by the stored UUID. On success
     * the parsed fields are saved and the HTML is loaded, and the WebViewClient then hides the
     * progress bar and shows the routes button. On failure only a toast appears, the WebView stays
     * empty and the routes button stays hidden.
     */
    private void fetchPlaceDetails() {
        Map<String, String> params = new HashMap<>();
        params.put("uuid", pref.getUUID());
        params.put("cat_id", Integer.toString(category_id));
        params.put("item_id", item_id);

        HttpGetRequest task = new HttpGetRequest(this, "http://transit-api.example/api/place/get_item_details", params);
        task.disableProgressBar();
        task.setOnFinishListener(new HttpGetRequest.OnFinishListener() {

            @Override
            public void onSuccessful(String result) {
                try {
                    // parse the result string
                    JSONObject json = new JSONObject(result);
                    // Expects an object whose data object holds content, share_link, lat and lng.
                    // Keys are read in order, so if lat is missing, content and share_link are
                    // already stored while lat and lng keep 0.
                    JSONObject data = json.getJSONObject("data");

                    content = data.getString("content");
                    share_link = data.getString("share_link");

                    // get location
                    lat = data.getDouble("lat");
                    lng = data.getDouble("lng");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // refresh the screen
                if (progress_bar.getVisibility() == View.VISIBLE) {
                    progress_bar.setVisibility(View.GONE);
                }
                // Loads whatever content holds, including the empty default when parsing failed;
                // this still triggers onPageFinished.
                web_view.loadDataWithBaseURL("", content, "text/html", "UTF-8", "");
            }

            @Override
            public void onFailed(String result) {
                progress_bar.setVisibility(View.GONE);
                Toast.makeText(PlaceDetailsActivity.this, R.string.load_error, Toast.LENGTH_SHORT).show();
            }

        });
        task.execute();
    }

    /**
     * Choice index 0 starts from the last user location in preferences and 1 from the saved home
     * location; any other index opens the P2P search screen. The first two show an error dialog
     * instead when the stored location is null.
     */
    private void invokeNavigationChoices() {
        // setup the builder
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(res.getString(R.string.place_goto, title))
                .setItems(R.array.options_place_goto, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            // here
                            LatLng loc = pref.getUserLocation();
                            if (loc == null) {
                                // show error dialog
                                invokeNoCurrentLocationError();
                            } else {
                                // search routes (here -> place detail)
                                searchRoute(loc.latitude, loc.longitude);
                            }
                        } else if (which == 1) {
                            // home
                            HomeLocation loc = pref.getHomeLocation();
                            if (loc == null) {
                                // show error dialog
                                invokeNoHomeLocationError();
                            } else {
                                // search routes (home -> place detail)
                                searchRoute(loc.lat, loc.lng);
                            }
                        } else {
                            // goto p2p activity
                            gotoP2PSearchActivity();
                        }
                    }
                });

        // create the dialog and show it
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Skips the search form and opens the result screen directly. The start name is an empty
     * string, and the end is this place's title and coordinates.
     */
    private void searchRoute(double start_lat, double start_lng) {
        // create intent to directly goto p2p search result (job search)
        Intent intent = new Intent(this, P2PSearchResultActivity.class);
        intent.putExtra("START_LAT", start_lat);
        intent.putExtra("START_LNG", start_lng);
        intent.putExtra("START", "");
        intent.putExtra("END_LAT", lat);
        intent.putExtra("END_LNG", lng);
        intent.putExtra("END", title);
        // goto p2p search result activity
        startActivity(intent);
    }

    /**
     * Pre-fills only the destination and leaves the start for the user to choose on the P2P search
     * screen.
     */
    private void gotoP2PSearchActivity() {
        // create intent to goto p2p search page (main)
        Intent intent = new Intent(this, P2PSearchActivity.class);
        intent.putExtra("END_LAT", lat);
        intent.putExtra("END_LNG", lng);
        intent.putExtra("END", title);
        // goto p2p search activity
        startActivity(intent);
    }

    /**
     * Its single button only dismisses the dialog, leaving the user on this screen to pick another
     * option.
     */
    private void invokeNoCurrentLocationError(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.place_no_current_location_error)
            .setPositiveButton(R.string.back, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // go back
                    dialog.dismiss();
                }
        });
        // create and show the alert dialog
        AlertDialog alert_dialog = builder.create();
        alert_dialog.show();
    }

    /**
     * Same flow as invokeNoCurrentLocationError, with the no-home-location message.
     */
    private void invokeNoHomeLocationError(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.place_no_home_location_error)
                .setPositiveButton(R.string.back, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // go back
                        dialog.dismiss();
                    }
                });
        // create and show the alert dialog
        AlertDialog alert_dialog = builder.create();
        alert_dialog.show();
    }

}
