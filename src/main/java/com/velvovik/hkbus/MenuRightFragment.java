/*
 * Builds a side panel with two route lists, recently browsed routes and favourites, each loaded
 * from its store into an ArrayList that a RouteAdapter wraps. Tapping a row in either list opens
 * RouteDetailsActivity with that route's id, name, company and both ends as extras. Long-pressing
 * a favourite stores its position and shows a dialog that can delete it from FavouriteRouteStore
 * and reload the list. refreshHistory and refreshFavourite refill the same list objects the
 * adapters hold, so they need onCreateView to have run first; until then the lists and adapters
 * are null.
 */
package com.velvovik.hkbus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velvovik.hkbus.object.HKBusRoute;
import com.velvovik.hkbus.utilities.BrowseHistory;
import com.velvovik.hkbus.utilities.FavouriteRouteStore;

import java.util.ArrayList;

public class MenuRightFragment extends Fragment {

    ListView favourite_list;
    ListView record_list;
    TextView favourite_empty_message;

    /**
     * These two lists are the adapters' backing data, so the refresh methods change them in place
     * instead of assigning new lists.
     */
    ArrayList<HKBusRoute> favourites;
    ArrayList<HKBusRoute> records;

    RouteAdapter record_adapter;
    RouteAdapter favourite_adapter;

    /**
     * Stays -1 until the first long press; the remove dialog reads it when it is built and again
     * when confirm is pressed.
     */
    int selected_position = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.menu_right, container, false);
        record_list = (ListView) view.findViewById(R.id.record_list);

        // Each load builds a new BrowseHistory on the hosting activity; the refresh method does
        // the same.
        records = new BrowseHistory(getActivity()).loadBrowseHistory();

        record_adapter = new RouteAdapter(getActivity(), R.layout.item_record,
                records);
        record_list.setAdapter(record_adapter);
        record_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // The position indexes records directly, because the adapter shows that same list
                // in the same order.
                HKBusRoute r = records.get(position);

                Intent intent = new Intent(getActivity(),
                        RouteDetailsActivity.class);
                // Same five extras as the favourites click handler below, so both lists open the
                // details screen the same way.
                intent.putExtra("ROUTE_ID", r.route_id);
                intent.putExtra("ROUTE_NAME", r.route_name);
                intent.putExtra("COMPANY_NAME", r.company_name);
                intent.putExtra("START", r.start);
                intent.putExtra("END", r.end);
                getActivity().startActivity(intent);
            }

        });

        favourite_list = (ListView) view.findViewById(R.id.favourite_list);
        favourites = new FavouriteRouteStore(getActivity()).loadMyRoutes();

        favourite_adapter = new RouteAdapter(getActivity(),
                R.layout.item_record, favourites);
        favourite_list.setAdapter(favourite_adapter);
        favourite_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                HKBusRoute r = favourites.get(position);

                Intent intent = new Intent(getActivity(),
                        RouteDetailsActivity.class);
                intent.putExtra("ROUTE_ID", r.route_id);
                intent.putExtra("ROUTE_NAME", r.route_name);
                intent.putExtra("COMPANY_NAME", r.company_name);
                intent.putExtra("START", r.start);
                intent.putExtra("END", r.end);
                getActivity().startActivity(intent);
            }

        });
        favourite_list
                .setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent,
                                                   View view, int position, long id) {
                        // Kept in a field because the dialog's button callbacks run later and need
                        // to know which favourite was pressed.
                        selected_position = position;
                        showRemoveDialog();

                        // Consumed, so the press does not also open the route.
                        return true;
                    }

                });

        favourite_empty_message = (TextView) view
                .findViewById(R.id.favourite_empty_message);
        // Either the message or the list is visible, never both; refreshFavourite repeats this so
        // that deleting the last favourite shows the message again.
        if (favourites.size() > 0) {
            favourite_empty_message.setVisibility(View.GONE);
            favourite_list.setVisibility(View.VISIBLE);
        } else {
            favourite_empty_message.setVisibility(View.VISIBLE);
            favourite_list.setVisibility(View.GONE);
        }

        return view;
    }

    public void refreshHistory() {
        // Clearing and refilling keeps the object record_adapter was built with; a new list would
        // leave the adapter showing the old rows.
        records.clear();
        records.addAll(new BrowseHistory(getActivity()).loadBrowseHistory());
        // Redraws the rows from the refilled list.
        record_adapter.notifyDataSetChanged();
    }

    public void refreshFavourite() {
        favourites.clear();
        // Reloads from the store, so a route deleted there is gone from the list after this call.
        favourites.addAll(new FavouriteRouteStore(getActivity()).loadMyRoutes());
        favourite_adapter.notifyDataSetChanged();

        if (favourites.size() > 0) {
            favourite_empty_message.setVisibility(View.GONE);
            favourite_list.setVisibility(View.VISIBLE);
        } else {
            favourite_empty_message.setVisibility(View.VISIBLE);
            favourite_list.setVisibility(View.GONE);
        }
    }

    private void showRemoveDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Set dialog message
        String msg = getActivity().getResources().getString(
                R.string.favourite_remove_message);
        // The route name is put in parentheses on a new line under the resource text; for a route
        // named 1A the message ends with a newline and "(1A)".
        msg = msg + "\n(" + favourites.get(selected_position).route_name + ")";
        builder.setMessage(msg)
                .setPositiveButton(R.string.confirm,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // confirm removing
                                int route_id = favourites
                                        .get(selected_position).route_id;
                                new FavouriteRouteStore(getActivity())
                                        .deleteMyRoutes(route_id);
                                // Reloads the list and updates the empty message after the delete.
                                refreshFavourite();

                                dialog.dismiss();
                            }
                        }).setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                        dialog.dismiss();
                    }
                });

        // Create and show dialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Renders a route's name, start and end into an item_record row; it keeps its own reference to
     * the fragment's list.
     */
    private class RouteAdapter extends ArrayAdapter<HKBusRoute> {

        private ArrayList<HKBusRoute> items;

        public RouteAdapter(Context context, int textViewResourceId,
                            ArrayList<HKBusRoute> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A recycled row is reused as it is; only without one is item_record inflated,
            // whatever layout id was passed to the constructor.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.item_record, null);
            }
            HKBusRoute r = items.get(position);
            // A null entry leaves the row's text as it was.
            if (r != null) {

                TextView number = (TextView) v.findViewById(R.id.route_number);
                TextView route_start = (TextView) v
                        .findViewById(R.id.route_start);
                TextView route_end = (TextView) v.findViewById(R.id.route_end);

                number.setText(r.route_name);
                route_start.setText(r.start);
                route_end.setText(r.end);
            }
            return v;
        }

    }

}
