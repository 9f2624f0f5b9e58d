/*
 * Lists the user's favourite routes from FavouriteRouteStore, opens route details on a tap and
 * deletes a route after a confirmed long-press. The routes list is shared by the adapter, the
 * click handlers and the dialog. selected_position carries the long-pressed row from the listener
 * to the dialog buttons. refresh reloads from the store into the same list, so the adapter keeps
 * working on it.
 */
package com.velvovik.hkbus;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvovik.hkbus.object.HKBusRoute;
import com.velvovik.hkbus.utilities.FavouriteRouteStore;

import java.util.ArrayList;

public class FragmentFavouriteRoutes extends Fragment {

    ArrayList<HKBusRoute> routes;
    ListView favourite_list;
    RouteListAdapter adapter;
    TextView favourite_empty_message;
    /**
     * Index of the row last long-pressed; it stays -1 until then. showRemoveDialog and its confirm
     * button read it.
     */
    int selected_position = -1;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_favourite_routes, container, false);

        // setup list
        favourite_list = (ListView) v.findViewById(R.id.favourite_list);
        FavouriteRouteStore store = new FavouriteRouteStore(getActivity());
        // Later changes refill this list in place instead of replacing it, because the adapter
        // holds this same object.
        routes = store.loadMyRoutes();
        adapter = new RouteListAdapter(getActivity(), R.layout.item_route, routes);
        favourite_list.setAdapter(adapter);

        favourite_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                HKBusRoute r = routes.get(position);

                Intent intent = new Intent(getActivity(), RouteDetailsActivity.class);

                // The details screen receives the route's fields as five separate extras rather
                // than as one object.
                intent.putExtra("ROUTE_ID", r.route_id);
                intent.putExtra("ROUTE_NAME", r.route_name);
                intent.putExtra("COMPANY_NAME", r.company_name);
                intent.putExtra("START", r.start);
                intent.putExtra("END", r.end);

                startActivity(intent);
            }
        });
        favourite_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                selected_position = position;
                showRemoveDialog();
                // Consumed, so the press does not also open the route.
                return true;
            }
        });

        // check if favourite list is empty
        favourite_empty_message = (TextView) v.findViewById(R.id.favourite_empty_message);
        // Only the empty case is set here; for a non-empty list the layout's own initial
        // visibility applies.
        if(routes.size() == 0) {
            favourite_empty_message.setVisibility(View.VISIBLE);
        }

        return v;
    }

    public void refresh() {
        // Clears and refills the same list, so the adapter already bound to it sees the change
        // after notifyDataSetChanged. The empty message is toggled both ways.
        routes.clear();
        FavouriteRouteStore store = new FavouriteRouteStore(getActivity());
        routes.addAll(store.loadMyRoutes());
        adapter.notifyDataSetChanged();

        if(routes.size() == 0) {
            favourite_empty_message.setVisibility(View.VISIBLE);
        }
        else {
            favourite_empty_message.setVisibility(View.GONE);
        }
    }

    private void showRemoveDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String msg = getActivity().getResources().getString(R.string.favourite_remove_message);
        // The route name goes on its own line, in parentheses, after the localised prompt.
        msg = msg + "\n(" + routes.get(selected_position).route_name + ")";

        builder.setMessage(msg)
            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Deletes from the store by route_id, then removes the row by index. Because
                    // selected_position is an int, ArrayList.remove(int) runs and removes by
                    // position, not by an equal object.
                    int route_id = routes.get(selected_position).route_id;
                    FavouriteRouteStore store = new FavouriteRouteStore(getActivity());
                    store.deleteMyRoutes(route_id);
                    routes.remove(selected_position);
                    adapter.notifyDataSetChanged();
                    dialog.dismiss();
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
