/*
 * Feeds a list view with bus routes, drawing each row's number, start and end into an item_route
 * layout, and can narrow the rows by a route-number prefix. all_routes always keeps the list given
 * to the constructor, while routes is the list that rows and the count are read from, and it is
 * replaced whenever the filter publishes results.
 */
package com.velvovik.hkbus.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.velvovik.hkbus.R;
import com.velvovik.hkbus.object.HKBusRoute;

import java.util.ArrayList;

public class RouteListAdapter extends ArrayAdapter<HKBusRoute> {
    private ArrayList<HKBusRoute> routes, all_routes;
    private Context context;

    Filter filter;

    public RouteListAdapter(Context ctx, int id, ArrayList<HKBusRoute> items) {
        super(ctx, id, items);
        // Both fields start as the same list object; only publishResults reassigns routes, so
        // all_routes keeps the unfiltered set.
        this.routes = items;
        this.all_routes = items;
        this.context = ctx;
    }

    /**
     * Indexes the filtered list, so pos must be a position among the rows currently shown.
     */
    public HKBusRoute getRoute(int pos) {
        return routes.get(pos);
    }

    @Override
    public View getView(int pos, View v, ViewGroup parent) {
        View view = v;
        ViewHolder viewHolder;
        LayoutInflater inflater = (LayoutInflater)context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);

        // A null v means there is no row to recycle, so one is inflated and its three TextViews
        // are looked up once and cached in a ViewHolder tag; recycled rows reuse that tag and skip
        // the lookups.
        if (v == null) {
            view = inflater.inflate(R.layout.item_route, null);

            viewHolder = new ViewHolder();
            viewHolder.route_number = (TextView)view.findViewById(R.id.route_number);
            viewHolder.route_start = (TextView)view.findViewById(R.id.route_start);
            viewHolder.route_end = (TextView)view.findViewById(R.id.route_end);
            view.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) view.getTag();
        }

        HKBusRoute r = routes.get(pos);
        viewHolder.route_number.setText(r.route_name);
        viewHolder.route_start.setText(r.start);
        viewHolder.route_end.setText(r.end);

        return view;
    }

    /**
     * Overridden so the list view sizes itself from the filtered list rather than from the list
     * held by ArrayAdapter.
     */
    public int getCount() {
        return routes.size();
    }

    public Filter getFilter() {
        if (filter == null) {
            filter = new Filter() {
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results)  {
                    routes = (ArrayList<HKBusRoute>) results.values;
                    notifyDataSetChanged();
                }
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    // Matching is a case-insensitive prefix test on route_name: constraint "1a"
                    // keeps "1A" and "1AX" but not "21A". A null or empty constraint returns
                    // all_routes itself, which restores every row.
                    if (constraint != null && constraint.length() != 0) {
                        ArrayList<HKBusRoute> filtered_routes = new ArrayList<HKBusRoute>();
                        for (HKBusRoute r : all_routes) {
                            if (r.route_name.toLowerCase().startsWith(constraint.toString().toLowerCase())) {
                                filtered_routes.add(r);
                            }
                        }

                        results.values = filtered_routes;
                        results.count = filtered_routes.size();
                    }
                    else {
                        results.values = all_routes;
                        results.count = all_routes.size();
                    }

                    return results;
                }
            };
        }

        return filter;
    }

    private class ViewHolder {
        TextView route_number;
        TextView route_start;
        TextView route_end;
    }
}
