/*
 * Shows bus routes as list rows and narrows them to routes whose name begins with typed text. The
 * adapter keeps two references: all_routes, the full list handed to the constructor, and routes,
 * the list that getView, getCount and getRoute read. The Filter builds a new matching list from
 * all_routes off the UI thread, and publishResults swaps it into routes and refreshes the list. An
 * empty or null search puts all_routes back into routes.
 */
package com.velvovik.hkbus;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.velvovik.hkbus.object.HKBusRoute;

import java.util.ArrayList;

/**
 * Adapter class for a route list.
 * Provides filter, so list content can be changed dynamically by inputting a search string.
 *
 */
public class RouteListAdapter extends ArrayAdapter<HKBusRoute> {

    /**
     * The rows currently displayed; replaced by each filter result, so indexes into it are only
     * valid until the next search.
     */
    private ArrayList<HKBusRoute> routes;
    /**
     * The unfiltered source every search starts from, so narrowing the text again never works on
     * an already narrowed list.
     */
    private ArrayList<HKBusRoute> all_routes;
    private Context context;
    Filter filter;

    /**
     * Reads from the filtered list, so position i matches the row the user sees.
     */
    public HKBusRoute getRoute(int i) {
        return routes.get(i);
    }

    public RouteListAdapter(Context context, int text_view_resource_id, ArrayList<HKBusRoute> routes) {
        super(context, text_view_resource_id, routes);
        this.routes = routes;
        this.all_routes = routes;
        this.context = context;
    }

    /**
     * Rows are recycled: a new row is inflated only when convert_view is null, and its three
     * TextViews are cached in a ViewHolder tag so reused rows skip findViewById.
     */
    public View getView(final int position, View convert_view, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View row_view;
        ViewHolder holder;

        if (convert_view == null) {
            row_view = inflater.inflate(R.layout.item_route, null);
            holder = new ViewHolder();
            holder.route_number = (TextView) row_view.findViewById(R.id.route_number);
            holder.route_start = (TextView) row_view.findViewById(R.id.route_start);
            holder.route_end = (TextView) row_view.findViewById(R.id.route_end);
            row_view.setTag(holder);
        } else {
            row_view = convert_view;
            holder = (ViewHolder) row_view.getTag();
        }

        HKBusRoute r = routes.get(position);

        holder.route_number.setText(r.route_name);
        holder.route_start.setText(r.start);
        holder.route_end.setText(r.end);

        return row_view;
    }

    /**
     * Ensures latest row count is returned
     *
     * @return number of routes currently shown
     */
    @Override
    public int getCount() {
        // Counting routes rather than the list given to the superclass keeps the row count in step
        // with the filter result.
        return routes.size();
    }

    @Override
    public Filter getFilter() {
        // Built lazily once and then reused for every search.
        if (filter == null)
            filter = new Filter() {

                @SuppressWarnings("unchecked")
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {

                    FilterResults results = new FilterResults();

                    if (constraint != null && constraint.length() != 0) {
                        ArrayList<HKBusRoute> filtered_routes = new ArrayList<>();

                        // Keep routes whose name starts with the search string
                        for (HKBusRoute r : all_routes) {
                            // Case-insensitive prefix match: typing "1a" keeps "1A" and "1A1" but
                            // not "11A" or "A1".
                            if (r.route_name.toLowerCase().startsWith(constraint.toString().toLowerCase()))
                                filtered_routes.add(r);
                        }

                        results.values = filtered_routes;
                        results.count = filtered_routes.size();
                    } else {
                        // No search text restores the full list.
                        results.values = all_routes;
                        results.count = all_routes.size();
                    }
                    return results;
                }

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {

                    // Runs on the UI thread, so swapping the list here and notifying afterwards
                    // keeps getCount and getView consistent.
                    routes = (ArrayList<HKBusRoute>) results.values;
                    notifyDataSetChanged();

                }
            };
        return filter;
    }

    private class ViewHolder {
        TextView route_number;
        TextView route_end;
        TextView route_start;
    }

}
