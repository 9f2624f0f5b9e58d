/*
 * Builds the left menu panel: an eight-row list plus a QR-code button and a go-home button.
 * Tapping the row at position 5 or 6 starts its own activity, and every other position is passed
 * to the host's switchFragment. The host must therefore be MainActivity, and the list order
 * defines the positions it receives. The go-home button reads the saved home from UserPreferences.
 * If none exists it offers to open HomeLocationActivity; otherwise it logs an analytics event and
 * opens P2PSearchResultActivity from the user's location to home.
 */
package com.velvovik.hkbus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velvovik.hkbus.object.HomeLocation;
import com.velvovik.hkbus.food.FoodRecommendationActivity;
import com.velvovik.hkbus.places.PlaceCategoriesActivity;
import com.velvovik.hkbus.utilities.UserPreferences;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class MenuLeftFragment extends Fragment {

    LeftMenuAdapter adapter;
    ArrayList<MenuItem> menu_items;
    ListView menu_list;
    UserPreferences pref;
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.menu_left, container, false);

        pref = new UserPreferences(getActivity());
        
        //generate left menu array adapter
        menu_items = new ArrayList<MenuItem>();
        // Order matters here. A row's index is the position the click listener and switchFragment
        // act on, and getView alternates row backgrounds by it.
        menu_items.add(new MenuItem(R.drawable.bell, R.color.menu_colour_1, R.string.menu_main));
        menu_items.add(new MenuItem(R.drawable.location, R.color.menu_colour_2, R.string.menu_stops));
        menu_items.add(new MenuItem(R.drawable.routes, R.color.menu_colour_3, R.string.menu_routes));
        menu_items.add(new MenuItem(R.drawable.p2p, R.color.menu_colour_4, R.string.menu_p2p));
        menu_items.add(new MenuItem(R.drawable.shopping, R.color.menu_colour_5, R.string.menu_destinations));
        menu_items.add(new MenuItem(R.drawable.game, R.color.menu_colour_7, R.string.menu_places));
        menu_items.add(new MenuItem(R.drawable.food, R.color.menu_colour_6, R.string.menu_food));
        menu_items.add(new MenuItem(R.drawable.settings, R.color.menu_colour_8, R.string.menu_settings));
        
        menu_list = (ListView) view.findViewById(R.id.left_menu);
        adapter = new LeftMenuAdapter(getActivity(), R.layout.item_menu_left, menu_items);
        menu_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                
                // Positions 6 and 5 match the food and places rows added above, so changing the
                // list order means changing these checks. All other positions, 0 to 4 and 7, go to
                // MainActivity.switchFragment, and that cast throws if the fragment sits in
                // another activity.
                if (position==6){ //food
                    Intent intent = new Intent(getActivity(), FoodRecommendationActivity.class);
                    startActivity(intent);
                } else if (position==5) { //places
                    Intent intent = new Intent(getActivity(), PlaceCategoriesActivity.class);
                    startActivity(intent);
                } else {
                    ((MainActivity) getActivity()).switchFragment(position);
                }
            }

        });
        menu_list.setAdapter(adapter);
        
        LinearLayout button_qrcode = (LinearLayout) view.findViewById(R.id.button_qrcode);
        button_qrcode.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), QRCodeScanningActivity.class);
                startActivity(intent);
            }
        });
        
        LinearLayout button_back_home = (LinearLayout) view.findViewById(R.id.button_back_home);
        button_back_home.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                HomeLocation home = pref.getHomeLocation();
                // With no saved home yet, the user is asked to set one instead of starting a
                // search.
                if (home == null){
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.set_home_location_alert)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {                    
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                /* User clicked the positive button */
                                dialog.dismiss();
                                // Opens the home setup screen. Nothing resumes the search
                                // afterwards, so the user must tap go-home again.
                                Intent intent = new Intent(getActivity(), HomeLocationActivity.class);
                                getActivity().startActivity(intent);
                            }
                        })
                       .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {
                               /* User clicked the negative button */
                               dialog.dismiss();
                           }
                       });
                    AlertDialog d = builder.create();
                    d.show();
                } else {
                    
                    // Go Home Event
                    Tracker t = ((MainApplication) getActivity().getApplicationContext()).getTracker();
                    t.send(new HitBuilders.EventBuilder()
                        .setCategory("Actions") //event category
                        .setAction("Go Home") //event action
                        .build());
                        
                    String current_location = getResources().getString(R.string.current_location);
                    // The start is the saved user location, labelled with the current-location
                    // string, and uses the same extras as MainSearchActivity's searches.
                    LatLng latlng = pref.getUserLocation();
                    
                    Intent new_intent = new Intent (getActivity(), P2PSearchResultActivity.class);
                    new_intent.putExtra("START", current_location);
                    new_intent.putExtra("START_LAT", latlng.latitude);
                    new_intent.putExtra("START_LNG", latlng.longitude);
                    // Unlike typed searches, which send 0.0, the end here carries the home's
                    // stored coordinates.
                    new_intent.putExtra("END", home.address);
                    new_intent.putExtra("END_LAT", home.lat);
                    new_intent.putExtra("END_LNG", home.lng);
                    startActivity(new_intent);
                 
                }
            }
        });

        return view;
    }
    

    /**
     * Binds MenuItem rows. The resources and inflater are taken once from the context given at
     * construction.
     */
    private class LeftMenuAdapter extends ArrayAdapter<MenuItem> {
        
        Resources res;
        LayoutInflater inflater;
        ArrayList<MenuItem> items;
        
        public LeftMenuAdapter(Context context, int textViewResourceId, ArrayList<MenuItem> items) {
            super(context, textViewResourceId, items);
            this.items = items;
            this.res = context.getResources();
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        @Override
        public View getView(int position, View v, ViewGroup parent) {
            View view = v;
            if (view == null) {
                view = inflater.inflate(R.layout.item_menu_left, null);
            }
            
            // Even and odd rows get alternating backgrounds. The cast requires the root view of
            // item_menu_left to be a LinearLayout.
            if (position % 2 == 0){
                ((LinearLayout) view).setBackgroundResource(R.drawable.menu_bg_1);
            }else {
                ((LinearLayout) view).setBackgroundResource(R.drawable.menu_bg_2);
            }
            // Child views are looked up on every call, because no holder is cached on the row.
            TextView colour_strip = (TextView) view.findViewById(R.id.colour_strip);
            ImageView icon = (ImageView) view.findViewById(R.id.icon);
            TextView text = (TextView) view.findViewById(R.id.text);
            
            MenuItem item = items.get(position);
            
            // item.colour is a colour resource id, so it is resolved to an actual colour value
            // here.
            colour_strip.setBackgroundColor(res.getColor(item.colour));
            icon.setImageResource(item.icon);
            text.setText(item.text);
            
            return view;
        }

    }
    
    /**
     * Holds three resource ids: a drawable for the icon, a colour for the strip and a string for
     * the label.
     */
    private class MenuItem {
        int icon;
        int colour;
        int text;
        
        public MenuItem(int icon, int colour, int text){
            this.icon = icon;
            this.colour = colour;
            this.text = text;
        }
    }
    
}
