/*
 * Renders each SearchSuggestion as a list row with an icon, a title and the remarks as subtitle.
 * It reads from the same list that MainSearchActivity refills.
 */
package com.velvovik.hkbus;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class MainSearchAdapter extends ArrayAdapter<SearchSuggestion> {

    private ArrayList<SearchSuggestion> items;
    private Context context;
    
    public MainSearchAdapter(Context context, int textViewResourceId, ArrayList<SearchSuggestion> items) {
        super(context, textViewResourceId, items);
        this.items = items;
        this.context = context; 
    }

    /**
     * Reuses a recycled row and its ViewHolder tag when one is passed in, so child views are
     * looked up only when a row is first inflated. ROUTE rows show "suggestion (company)" with the
     * routes icon; for example, suggestion 1A and company C give "1A (C)". Every other type shows
     * the suggestion alone with the stops icon.
     */
    @Override
    public View getView(int pos, View v, ViewGroup parent) {
        View view = v;
        ViewHolder vh;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (view == null) {
            view = inflater.inflate(R.layout.item_search_suggestion, null);
            vh = new ViewHolder();
            vh.icon = (ImageView) view.findViewById(R.id.suggestion_icon);
            vh.title = (TextView) view.findViewById(R.id.title);
            vh.subtitle = (TextView) view.findViewById(R.id.subtitle);
            view.setTag(vh);
        } else {
            vh = (ViewHolder) view.getTag();
        }
        SearchSuggestion s = items.get(pos);

        String title;
        if (s.type.compareTo("ROUTE") == 0) {
            title = s.suggestion + " (" + s.company_name + ")";
            vh.icon.setImageResource(R.drawable.routes_grey);
        } else {
            title = s.suggestion;
            vh.icon.setImageResource(R.drawable.stops_grey);
        }
        vh.title.setText(title);
        vh.subtitle.setText(s.remarks);

        return view;
    }
    
    /**
     * Caches a row's child views and is stored as that row's tag.
     */
    private class ViewHolder {
        ImageView icon;
        TextView title;
        TextView subtitle;
    }
}
