/*
 * Adapts a list of PlaceCategory objects to rows of an image and a title, inflating
 * item_place_category only when no recycled row is supplied. The count and each row's data come
 * from the list given to the constructor.
 */
package com.velvovik.hkbus.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvovik.hkbus.R;
import com.velvovik.hkbus.object.PlaceCategory;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class CategoryListAdapter extends ArrayAdapter<PlaceCategory> {
	private ArrayList<PlaceCategory> categories;
	private Context context;
	
	public CategoryListAdapter(Context context, int textViewResourceId, ArrayList<PlaceCategory> categories) {
        super(context, textViewResourceId, categories);
        this.categories = categories;
        this.context = context;
	}
	
	/**
	 * No holder is cached, so both child views are looked up on every call, and the image goes
	 * through Picasso.with rather than the picasso field MainApplication builds.
	 */
	public View getView(int pos, View v, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (v == null) {
			v = inflater.inflate(R.layout.item_place_category, parent, false);
		}
		PlaceCategory c = categories.get(pos);
		
		ImageView image = (ImageView) v.findViewById(R.id.image);
		TextView title = (TextView) v.findViewById(R.id.title);
		
		Picasso.with(this.context).load(c.image).into(image);
		title.setText(c.title);
		return v;
	}
	
	public int getCount()
	{
		return categories.size();
	}
}
