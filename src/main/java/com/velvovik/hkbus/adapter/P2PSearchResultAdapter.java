/*
 * Shows point-to-point search results, one row per P2PSearchResult, with a panel for each leg's
 * route, company and boarding and alighting stops. Tapping a leg panel opens RouteDetailsActivity
 * for that leg. The share button logs an analytics event and posts the result's legs, plus the
 * start and end names from setLocations, to a share-link endpoint. The returned text goes to a
 * send chooser, or an error dialog appears on failure.
 */
package com.velvovik.hkbus.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.velvovik.hkbus.MainApplication;
import com.velvovik.hkbus.R;
import com.velvovik.hkbus.object.P2PSearchResult;
import com.velvovik.hkbus.utilities.HttpPostRequest;
import com.velvovik.hkbus.view.route.RouteDetailsActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class P2PSearchResultAdapter extends ArrayAdapter<P2PSearchResult> {
	private ArrayList<P2PSearchResult> items;
	Context context;
	Resources res;
	int selected_position = -1;
	String start;
	String end;
	
    public class ViewHolder {
        @Bind(R.id.title) TextView title;
		@Bind(R.id.content_panel) LinearLayout content_panel;
		@Bind(R.id.button_share) LinearLayout button_share;

	    public ViewHolder(View view) {
	        ButterKnife.bind(this, view);
	    }
	}
	
	public P2PSearchResultAdapter(Context context, int textViewResourceId, ArrayList<P2PSearchResult> items) {
        super(context, textViewResourceId, items);
        this.items = items;
        this.context = context;
        res = context.getResources();
	}
	
	/**
	 * Start and end names sent with each share request; until this is called both are null and go
	 * into the request that way.
	 */
	public void setLocations( String start, String end ) {
		this.start = start;
		this.end = end;
	}
	
	public View getView(final int position, View v, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewHolder vh;
		if (v == null) {
			v = inflater.inflate(R.layout.item_p2p_result, parent, false);
			vh = new ViewHolder( v );
			v.setTag( vh );
		}else{
			// A recycled row still holds the previous result's leg panels, which are cleared so
			// they don't pile up.
			vh = (ViewHolder) v.getTag();
			vh.content_panel.removeAllViews();
		}
		
		P2PSearchResult r = items.get( position );
		
		for( int i=0; i<r.legs.size(); i++ ){
			P2PSearchResult.Leg leg = r.legs.get(i);
			LinearLayout panel = (LinearLayout)inflater.inflate(R.layout.panel_p2p_result, vh.content_panel, false);
			
			((TextView)panel.findViewById(R.id.p2p_bus_number)).setText( leg.route );
			((TextView)panel.findViewById(R.id.p2p_company_name)).setText(leg.company_name);
			((TextView)panel.findViewById(R.id.p2p_start_stop)).setText(leg.get_on_stop);
			((TextView)panel.findViewById(R.id.p2p_end_stop)).setText(leg.get_off_stop);
			
			// tag holds "resultPosition;legIndex" for the click handler
			panel.setTag( Integer.toString(position) + ";" + Integer.toString(i) );
			// Reads the leg back from the tag at click time: tag "3;1" opens legs.get(1) of
			// items.get(3), passing its route id, names and start and end to RouteDetailsActivity.
			panel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String[] parts = ((String)v.getTag()).split(";");
					int pos = Integer.parseInt( parts[0] );
					int leg = Integer.parseInt( parts[1] );
					P2PSearchResult.Leg l = items.get( pos ).legs.get( leg);
					Intent intent = new Intent( context, RouteDetailsActivity.class );
					intent.putExtra("ROUTE_ID", l.route_id);
					intent.putExtra("ROUTE_NAME", l.route );
					intent.putExtra("COMPANY_NAME", l.company_name);
					intent.putExtra("START", l.start);
					intent.putExtra("END", l.end);
					context.startActivity( intent );
				}
			});
			
			vh.content_panel.addView(panel);
		}
		
		// With more than one leg the title shows the transfer count, e.g. three legs give "2". A
		// single leg whose route starts with N gets the overnight label, and any other single leg
		// a blank title. A result with no legs, or a single leg with an empty route, throws here.
		if( r.legs.size() > 1 ){
			String str = res.getString( R.string.p2p_transit, Integer.toString(r.legs.size()-1) );
			vh.title.setText( str );
		}else if( r.legs.get(0).route.substring( 0, 1 ).compareTo("N")== 0 ){
			String str = res.getString( R.string.p2p_overnight_bus );
			vh.title.setText(str);
		}else{
			vh.title.setText("");
		}

		// The share tap records the position and builds a link for that row's result as it stands
		// in the list at tap time.
		vh.button_share.setTag( position );
		vh.button_share.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				selected_position = (Integer) v.getTag();
				generateShareLink( items.get( position ) );
			}
		});
		
		return v;
	}
	
	private void generateShareLink( P2PSearchResult r ){
		String routes = "";
		String label = "";
		for( int i=0; i<r.legs.size(); i++ ){
			P2PSearchResult.Leg l = r.legs.get( i );
			String temp = "";
			temp += l.company_name + " " + l.route;
			temp += "@@" + l.get_on_stop;
			temp += "@@" + Double.toString( l.get_on_stop_lat );
			temp += "@@" + Double.toString( l.get_on_stop_lng );
			temp += "@@" + l.get_off_stop;
			temp += "@@" + Double.toString( l.get_off_stop_lat );
			temp += "@@" + Double.toString( l.get_off_stop_lng );
			if( i>0 ) routes += "!!";
			routes += temp;
			if( i>0 ) label += ",";
			label += l.company_name + ":" + l.route;
		}

		// The analytics event carrying the label is sent before the request, whatever the
		// request's outcome.
		MainApplication application = (MainApplication) context.getApplicationContext();
		Tracker t = application.getTracker();
		t.send( new HitBuilders.EventBuilder()
				.setCategory( "Actions" )
				.setAction( "Share Route" )
				.setLabel( label )
				.build() );

		Map<String, String> params = new HashMap<String, String>();
		params.put( "num_legs", Integer.toString( r.legs.size() ) );
		params.put( "start", start );
		params.put( "end", end );
		params.put( "routes", routes );
		
		// Sends the leg count, the setLocations names and the encoded routes to the share-link
		// endpoint.
		HttpPostRequest task = new HttpPostRequest( context, "http://api.example/api/user/generate_share_link", params );
		task.setOnFinishListener( new HttpPostRequest.OnFinishListener(){
			@Override
			public void onSuccessful( String result ){
				try{
					// The reply must be JSON whose data field is the share text; a parse error is
					// printed and no chooser opens.
					String share_text = (new JSONObject( result )).getString( "data" );

					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_SEND);
					intent.putExtra( Intent.EXTRA_TEXT, share_text );
					intent.setType( "text/plain" );
					context.startActivity( Intent.createChooser(intent, context.getResources().getText(R.string.p2p_share_to ) ) );                   
	
				}catch( Exception e ){
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailed( String result ){
    			// The error dialog is built on the adapter's context, which must be an Activity
    			// for a dialog to be shown.
    			AlertDialog.Builder builder = new AlertDialog.Builder( context );
    			builder.setMessage( R.string.p2p_share_error )
    			.setPositiveButton( R.string.close, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
    			});
    			 
    			AlertDialog d = builder.create();
    			d.show();
			}
		});
		task.execute();
	}
}
