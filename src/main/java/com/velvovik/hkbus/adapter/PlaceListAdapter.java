/*
 * Adapts Place objects to rows of image, title and content, using the layout id given to the
 * constructor and the application's shared Picasso instance for images.
 */
package com.velvovik.hkbus.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvovik.hkbus.MainApplication;
import com.velvovik.hkbus.R;
import com.velvovik.hkbus.object.Place;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class PlaceListAdapter extends ArrayAdapter<Place> {
	private ArrayList<Place> places;
	private Context context;
	private int layoutId;
	private Picasso picasso;
	
	public PlaceListAdapter(Context context, int textViewResourceId, ArrayList<Place> places) {
        super(context, textViewResourceId, places);
        // The layout passed as textViewResourceId is inflated for rows, so it must contain image,
        // title and content ids.
        layoutId = textViewResourceId;
        this.places = places;
        this.context = context;
        // Requires the application to be a MainApplication.
        this.picasso = ( (MainApplication)context.getApplicationContext() ).picasso;
	}
	
	public View getView(int pos, View v, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		
		if (v == null) {
			v = inflater.inflate( this.layoutId, parent, false);
		}
		
		Place p = places.get( pos );
		
		// No holder is kept, so the three views are found again on each call.
		ImageView image = (ImageView) v.findViewById(R.id.image);
		TextView title = (TextView) v.findViewById(R.id.title);
		TextView content = (TextView) v.findViewById(R.id.content);
	
		picasso.load( p.image ).into( image );
		title.setText( p.title );
		content.setText( p.content );
		
		return v;
	}
	
	public int getCount(){
		return places.size();
	}
}
