/*
 * Binds a list of bus companies to list rows, each row showing two name fields of one company.
 * getView reuses recycled rows and keeps their two text views in a holder stored as the view's
 * tag, so the lookups happen only once per inflated row.
 */
package com.velvovik.hkbus;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velvovik.hkbus.object.HKBusCompany;

import java.util.ArrayList;

public class CompanyListAdapter extends ArrayAdapter<HKBusCompany> {

    /**
     * The same list object handed to the superclass; getView reads each position from it.
     */
    private ArrayList<HKBusCompany> companies;
    private Context context;

    public CompanyListAdapter(Context context, int textViewResourceId,
            ArrayList<HKBusCompany> companies) {
        super(context, textViewResourceId, companies);
        this.companies = companies;
        this.context = context;
    }

    @Override
    public View getView(int pos, View v, ViewGroup parent) {
        LayoutInflater vi = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewHolder vh;
        // A null v means no recycled row is available; otherwise its tag already holds the holder
        // set below.
        if (v == null) {
            v = vi.inflate(R.layout.item_company, null);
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

    private class ViewHolder {
        TextView title;
        TextView subtitle;
    }

}
