/*
 * Renders each point-to-point search result as a card with a title, one inflated panel per leg and
 * a share button. Tapping a leg panel opens RouteDetailsActivity with that leg's route fields.
 * Tapping share stores the row index in selected_position and starts GenerateShareLinkTask. That
 * task posts the result's legs, the user's UUID and the start and end strings from setLocations to
 * the server, and logs an analytics event. If the server's reply holds a "data" string, it is
 * offered to a share chooser; otherwise an error dialog is shown.
 */
package com.velvovik.hkbus;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvovik.hkbus.utilities.UserPreferences;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class P2PSearchResultAdapter extends ArrayAdapter<P2PSearchResult>
{
    /**
     * Kept so the click handlers and the share task can look up a result by its row index.
     */
    private ArrayList<P2PSearchResult> items;
    Context context;
    Resources res;
    String start, end;
    /**
     * Row whose share button was tapped last, or -1 before any tap; GenerateShareLinkTask reads it
     * in its background thread.
     */
    int selected_position = -1;

    public P2PSearchResultAdapter(Context context, int textViewResourceId,
                                  ArrayList<P2PSearchResult> items)
    {
        super(context, textViewResourceId, items);
        this.items = items;
        this.context = context;
        res = context.getResources();
    }
    
    /**
     * These strings are sent unchanged as the "start" and "end" fields of the share request, so
     * they hold whatever was set last.
     */
    public void setLocations(String start, String end)
    {
        this.start = start;
        this.end = end;
    }

    /**
     * Rows are recycled through ViewHolder, but leg panels are added at run time, so a recycled
     * row has its panels cleared before the new result's legs are added.
     */
    @Override
    public View getView(final int position, View v, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final ViewHolder vh;

        if (v == null)
        {
            v = inflater.inflate(R.layout.item_p2p_result, null);
            vh = new ViewHolder();
            vh.title = (TextView) v.findViewById(R.id.title);
            vh.content_panel = (LinearLayout) v.findViewById(R.id.content_panel);
            vh.button_share = (LinearLayout) v.findViewById(R.id.button_share);
            v.setTag(vh);
        } else
        {
            vh = (ViewHolder) v.getTag();
            // Without this, a recycled row would keep the previous result's leg panels and show
            // them along with the new ones.
            vh.content_panel.removeAllViews();
        }

        P2PSearchResult r = items.get(position);

        // Create all required panels to show the routes
        for (int i = 0; i < r.legs.size(); i++)
        {
            P2PSearchResult.Leg leg = r.legs.get(i);

            // Inflated against content_panel so its layout parameters apply, but not attached
            // until addView below.
            LinearLayout panel = (LinearLayout) inflater.inflate(R.layout.panel_p2p_result, vh.content_panel, false);
            ((TextView) panel.findViewById(R.id.p2p_bus_number)).setText(leg.route);
            ((TextView) panel.findViewById(R.id.p2p_company_name)).setText(leg.company_name);
            ((TextView) panel.findViewById(R.id.p2p_start_stop)).setText(leg.get_on_stop);
            ((TextView) panel.findViewById(R.id.p2p_end_stop)).setText(leg.get_off_stop);

            // Use the following tag to jump to the route activity when clicking on a panel
            panel.setTag(Integer.toString(position) + ";" + Integer.toString(i));
            panel.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The tag encodes "row;leg", so "3;1" opens the second leg (index 1) of the
                    // result in row 3.
                    String[] s = ((String) v.getTag()).split(";");
                    int pos = Integer.parseInt(s[0]);
                    int leg = Integer.parseInt(s[1]);

                    // Find the leg
                    P2PSearchResult.Leg l = items.get(pos).legs.get(leg);

                    // RouteDetailsActivity receives the leg's route id, route name, company and
                    // start/end values as extras.
                    Intent intent = new Intent(context, RouteDetailsActivity.class);
                    intent.putExtra("ROUTE_ID", l.route_id);
                    intent.putExtra("ROUTE_NAME", l.route);
                    intent.putExtra("COMPANY_NAME", l.company_name);
                    intent.putExtra("START", l.start);
                    intent.putExtra("END", l.end);
                    context.startActivity(intent);
                }
            });

            vh.content_panel.addView(panel);
        }

        // Set up the title
        if (r.legs.size() > 1)
        {
            // The transfer count is the leg count minus one, so a three-leg result passes "2" to
            // the string format.
            String str = res.getString(R.string.p2p_transit, Integer.toString(r.legs.size() - 1));
            vh.title.setText(str);
        }
        // If the route has only one leg, the user may need to board an overnight bus
        // (no need to transit)
        else if (r.legs.get(0).route.substring(0, 1).compareTo("N") == 0)
        {
            // Reached only for a single-leg result whose route name starts with an uppercase "N",
            // such as "N21".
            String str = res.getString(R.string.p2p_overnight_bus);
            vh.title.setText(str);
        } else
        {
            // Cleared explicitly because a recycled row may still show an earlier result's title.
            vh.title.setText("");
        }

        // Share button
        vh.button_share.setTag(position);
        // The row index is read back from the view's tag and copied into selected_position, which
        // the share task then reads.
        vh.button_share.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                selected_position = (Integer) v.getTag();
                new GenerateShareLinkTask().execute();
            }
        });

        return v;
    }

    /**
     * Holds the row's child views so they are looked up once per inflated row, not on every bind.
     */
    private class ViewHolder
    {
        TextView title;
        LinearLayout content_panel;
        LinearLayout button_share;
    }

    /**
     * Upload the route to the server to generate a share link
     */
    public class GenerateShareLinkTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Fields written in doInBackground and read by onPostExecute on the UI thread.
         */
        ProgressDialog progress_dialog;
        boolean success;
        String share_text;

        @Override
        protected void onPreExecute()
        {
            progress_dialog = new ProgressDialog(context);
            progress_dialog.setMessage(context.getResources().getString(R.string.p2p_share_loading));
            progress_dialog.show();

            // Reset so a task instance starts as a failure until the server reply has been parsed.
            success = false;
        }

        @Override
        protected Void doInBackground(Void... arg0)
        {
            String url = "http://transit-server.example/api/user/generate_share_link";

            HttpClient http_client = new DefaultHttpClient();
            HttpPost post = new HttpPost(url);

            // Reads selected_position when the background work starts, not when the button was
            // tapped.
            P2PSearchResult r = items.get(selected_position);

            // Names and values are parallel lists: the value at index i is sent under the name at
            // index i, so the order of the adds must match; "routes" is the fifth value, added
            // after the loop.
            ArrayList<String> para_names = new ArrayList<String>();
            ArrayList<String> para_values = new ArrayList<String>();

            para_names.add("uuid");
            para_names.add("num_legs");
            para_names.add("start");
            para_names.add("end");
            para_names.add("routes");

            para_values.add(new UserPreferences(context).getUUID());
            para_values.add(Integer.toString(r.legs.size()));
            para_values.add(start);
            para_values.add(end);

            // Each leg becomes "company route@@on-stop@@lat@@lng@@off-stop@@lat@@lng", and legs
            // are joined with "!!"; label joins "company:route" pairs with commas, giving
            // "X:1,Y:N2" for two legs.
            String routes = "";
            String label = "";
            for (int i=0; i<r.legs.size(); i++)
            {
                P2PSearchResult.Leg l = r.legs.get(i);

                String temp = "";
                temp += l.company_name + " " + l.route;
                temp += "@@" + l.get_on_stop;
                temp += "@@" + Double.toString(l.get_on_stop_lat);
                temp += "@@" + Double.toString(l.get_on_stop_lng);
                temp += "@@" + l.get_off_stop;
                temp += "@@" + Double.toString(l.get_off_stop_lat);
                temp += "@@" + Double.toString(l.get_off_stop_lng);

                // Separators go only between legs, so neither string starts with "!!" or a comma.
                if (i > 0)
                    routes += "!!";
                routes += temp;

                if (i > 0)
                    label += ",";
                label += l.company_name + ":" + l.route;
            }
            para_values.add(routes);

            // Log the sharing activity to Google Analytics
            Tracker t = ((MainApplication) context.getApplicationContext()).getTracker();
            // The event is sent before the request, so a share is logged whether or not the upload
            // succeeds.
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("Actions")
                    .setAction("Share Route")
                    .setLabel(label)
                    .build());

            try
            {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                for (int i = 0; i < para_names.size(); i++)
                {
                    String p = para_names.get(i);
                    String v = para_values.get(i);
                    nameValuePairs.add(new BasicNameValuePair(p, v));
                }
                // Form-encoded as UTF-8, so stop names outside ASCII are kept intact.
                post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "utf-8"));

                HttpResponse http_response = http_client.execute(post);
                HttpEntity entity = http_response.getEntity();
                String result_json_text = EntityUtils.toString(entity);

                // A reply that is not a JSON object, or that has no "data" string, throws here and
                // leaves success false.
                JSONObject json = new JSONObject(result_json_text);

                share_text = json.getString("data");
                success = true;
            } catch (Exception e)
            {
                e.printStackTrace();
                success = false;
            }
            // Runs after both success and failure, because the catch block does not return.
            http_client.getConnectionManager().shutdown();

            return null;
        }

        @Override
        protected void onPostExecute(Void v)
        {
            // Null only if onPreExecute never ran.
            if (progress_dialog != null)
                progress_dialog.dismiss();

            if (success)
            {
                chooseShareApp();
            } else
            {
                showErrorDialog();
            }
        }

        /**
         * Choose which app to share the link with
         */
        private void chooseShareApp()
        {
            // A plain-text ACTION_SEND wrapped in a chooser, so the user picks the receiving app.
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, share_text);
            intent.setType("text/plain");

            context.startActivity(Intent.createChooser(intent, context.getResources().getText(R.string.p2p_share_to)));
        }

        /**
         * Show dialog box to indicate failed operation
         */
        private void showErrorDialog()
        {
            // Display a dialog to indicate the failure
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // The Close button only dismisses the dialog; the user can retry by tapping share
            // again.
            builder.setMessage(R.string.p2p_share_error)
                    .setPositiveButton(R.string.close, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog,
                                            int id)
                        {
                            dialog.dismiss();
                        }
                    });

            AlertDialog d = builder.create();
            d.show();
        }
    }
}
