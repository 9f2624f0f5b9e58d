/*
 * Turns each saved Destination into a list row. getView inflates the row layout only when the list
 * hands it no recycled view, keeps the row's two text fields in a ViewHolder stored as the view's
 * tag, and fills them from the list entry at the requested position.
 */
package com.velvovik.hkbus.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velvovik.hkbus.R;
import com.velvovik.hkbus.object.Destination;

import java.util.ArrayList;

/**
 * Lists saved destinations with the name as the title and the address below it.
 */
public class DestinationAdapter extends ArrayAdapter<Destination> {
	private ArrayList<Destination> destinations;
	private Context context;

	/**
	 * Stored as the row's tag so that a recycled row skips both findViewById lookups.
	 */
	private class ViewHolder {
		TextView name;
		TextView address;
	}

	public DestinationAdapter(Context context, int textViewResourceId, ArrayList<Destination> destinations) {
		super(context, textViewResourceId, destinations);
		this.destinations = destinations;
		this.context = context;
	}

	public View getView(int pos, View v, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from( context );
		ViewHolder vh;
		if (v == null) {
			// With attachToRoot false, the parent only supplies the layout params, and the
			// ListView adds the row itself.
			v = inflater.inflate(R.layout.item_destination, parent, false);
			vh = new ViewHolder();
			vh.name = (TextView) v.findViewById(R.id.name);
			vh.address = (TextView) v.findViewById(R.id.address);

			v.setTag(vh);
		} else {
			// A recycled row was built by the branch above, so its tag is always a holder.
			vh = (ViewHolder) v.getTag();
		}

		Destination d = destinations.get(pos);
		vh.name.setText(d.name);
		vh.address.setText(d.address);
		return v;
	}
}
