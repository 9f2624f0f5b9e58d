/*
 * Renders each search suggestion as a row with an icon, a title and a remarks subtitle, reusing
 * recycled rows through a ViewHolder stored in the view's tag. Route suggestions show the company
 * in brackets with a route icon, and every other type shows the bare suggestion with a stop icon.
 */
package com.velvovik.hkbus.view.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvovik.hkbus.R;
import com.velvovik.hkbus.object.SearchSuggestion;

import java.util.ArrayList;

public class MainSearchAdapter extends ArrayAdapter<SearchSuggestion> {

    /**
     * This is the same list MainSearchActivity fills, so its changes appear after
     * notifyDataSetChanged.
     */
    private ArrayList<SearchSuggestion> items;
    private Context context;

    public MainSearchAdapter(Context context, int textViewResourceId, ArrayList<SearchSuggestion> items) {
        super(context, textViewResourceId, items);
        this.items = items;
        this.context = context;
    }

    @Override
    public View getView(int pos, View v, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder vh;

        // A row is inflated only when no recycled view is passed in; the holder caches its child
        // views so later calls skip the lookups.
        if (v == null) {
            v = inflater.inflate(R.layout.item_search_suggestion, null);
            vh = new ViewHolder();
            vh.icon = (ImageView) v.findViewById(R.id.suggestion_icon);
            vh.title = (TextView) v.findViewById(R.id.title);
            vh.subtitle = (TextView) v.findViewById(R.id.subtitle);
            v.setTag(vh);
        } else {
            vh = (ViewHolder) v.getTag();
        }
        SearchSuggestion s = items.get(pos);
        String title;

        if (s.type.compareTo("ROUTE") == 0) {
            // Example: suggestion "5" with company "X" shows as "5 (X)".
            title = s.suggestion + " (" + s.company_name + ")";
            vh.icon.setImageResource(R.drawable.routes_grey);
        }
        else {
            title = s.suggestion;
            vh.icon.setImageResource(R.drawable.stops_grey);
        }

        vh.title.setText(title);
        vh.subtitle.setText(s.remarks);

        return v;
    }

    private class ViewHolder {
        ImageView icon;
        TextView title;
        TextView subtitle;
    }

}
