/*
 * Adapts HKBusCompany objects to two-line rows, showing company_name_tc as the title and
 * company_name_en as the subtitle, with a view holder kept in each row's tag to skip repeated
 * lookups.
 */
package com.velvovik.hkbus.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velvovik.hkbus.R;
import com.velvovik.hkbus.object.HKBusCompany;

import java.util.ArrayList;

public class CompanyListAdapter extends ArrayAdapter<HKBusCompany> {
	private ArrayList<HKBusCompany> companies;
	private Context context;
	
	/**
	 * Holds a row's two TextViews once they have been found.
	 */
	private class ViewHolder {
		TextView subtitle;
		TextView title;
	}
	
	public CompanyListAdapter(Context context, int textViewResourceId, ArrayList<HKBusCompany> companies) {
        super(context, textViewResourceId, companies);
        this.companies = companies;
        this.context = context;
	}
	
	public View getView(int pos, View v, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from( context );
        ViewHolder vh;
        // A new row gets a fresh holder stored as its tag; a recycled row must come from this
        // adapter, because its tag is cast back to ViewHolder.
        if (v == null) {
        	v = inflater.inflate(R.layout.item_company, parent, false);
        	vh = new ViewHolder();
        	vh.title = (TextView) v.findViewById(R.id.company_title);
        	vh.subtitle = (TextView) v.findViewById(R.id.company_subtitle);

            v.setTag(vh);
        } else {
            vh = (ViewHolder) v.getTag();
        }
        
		HKBusCompany c = companies.get(pos);
		vh.title.setText(c.company_name_tc);
		vh.subtitle.setText(c.company_name_en);
		return v;
	}
}
