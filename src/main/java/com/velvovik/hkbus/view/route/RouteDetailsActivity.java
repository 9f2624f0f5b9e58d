/*
 * Shows one bus route on three swipeable pages, a details page and two stop lists, which the user
 * picks either by swiping or by tapping the matching tab. onCreate reads the route from the intent
 * extras and records it in browse history. It then wires the back, like and report buttons, and
 * finally builds the tabs and the pager, in that order. The route fields are shared by the page
 * adapter, the favourite and report handlers, and the analytics labels. Liking stores the route as
 * a favourite after the user confirms. Reporting sends the trimmed comment and the stored user
 * location through an HTTP request, and a dialog shows whether it succeeded.
 */
package com.velvovik.hkbus.view.route;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.velvovik.hkbus.MainApplication;
import com.velvovik.hkbus.R;
import com.velvovik.hkbus.object.HKBusRoute;
import com.velvovik.hkbus.utilities.BrowseHistory;
import com.velvovik.hkbus.utilities.FavouriteRouteStore;
import com.velvovik.hkbus.utilities.HttpGetRequest;
import com.velvovik.hkbus.utilities.UserPreferences;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;
import java.util.Map;

public class RouteDetailsActivity extends FragmentActivity {
	
	/**
	 * Tab containers, labels and icons, one of each per page in pager order: details, from start,
	 * from end. setupTabs looks them up and setTab restyles them.
	 */
	LinearLayout tab_details, tab_from_start, tab_from_end;
	TextView text_details, text_from_start, text_from_end;
	ImageView icon_details, icon_from_start, icon_from_end;
	
	/**
	 * Label colours for the highlighted tab and the plain tabs. onCreate loads them before calling
	 * setupTabs, because setupTabs ends with setTab(0), which would otherwise paint the labels
	 * with 0, a fully transparent colour.
	 */
	int text_selected, text_unselected;
	
	ViewPager view_pager;
	RoutePageAdapter adapter;
	
	// button_back is bound by ButterKnife
	@Bind(R.id.button_back) ImageView buttonBack;
	
	ImageView button_like, button_report;
	/**
	 * Text box of the most recently opened report dialog. It is reassigned each time the dialog
	 * opens and is read again by performSubmitReport when the report is sent.
	 */
	EditText comment;
	
	UserPreferences pref;
	
	/**
	 * Serves as the adapter's page count and also as the pager's offscreen limit. With 3 pages the
	 * furthest page is at most 2 away from the current one, so a limit of 3 keeps every page
	 * alive.
	 */
	public static final int NUM_PAGES = 3;
	
	/**
	 * Route identity taken from the launching intent. It is copied into history and favourite
	 * entries, fragment arguments, report parameters and analytics labels.
	 */
	int route_id;
	String route_name, company_name, start, end;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_details);

        // Bind @ButterKnife
        ButterKnife.bind(this);
        
        pref = new UserPreferences(this);
        
        // Receive data from intent
        Bundle data = getIntent().getExtras();
        // The intent must carry extras. A missing int key reads as 0 and a missing string key
        // reads as null.
        route_id = data.getInt("ROUTE_ID");
        route_name = data.getString("ROUTE_NAME");
        company_name = data.getString("COMPANY_NAME");
        start = data.getString("START");
        end = data.getString("END");
        
        // Store histories
        HKBusRoute r = new HKBusRoute();
		r.route_id = route_id;
		r.route_name = route_name;
		r.company_name = company_name;
		r.start = start;
		r.end = end;
		new BrowseHistory(this).addBrowseHistory(r);
		
		// Setup Title Bar
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(route_name);
		
		// Setup Buttons
        buttonBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
        
        button_like = (ImageView) findViewById(R.id.button_like);
        button_report = (ImageView) findViewById(R.id.button_report);
        
        button_like.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Track Event in GA
				Tracker t = ((MainApplication) getApplicationContext()).getTracker();
				// The Save Route event is sent when the dialog opens, so it counts the tap even if
				// the user then cancels.
				t.send(new HitBuilders.EventBuilder()
						.setCategory("Actions")
						.setAction("Save Route")
						.setLabel(company_name + ":" + route_name)
						.build());
				
				// Show Like Dialog
				showLikeDialog();
			}
		});
        
        button_report.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showReportErrorDialog();
			}
		});
        
        // Setup Look for Tab Bar
        text_selected = getResources().getColor(R.color.title_bar_bg);
        text_unselected = getResources().getColor(R.color.grey);
        
        // Tabs are set up before the pager because setTab(0) needs the tab views. The tab click
        // handlers use view_pager only when tapped, which happens after setupViewPager has
        // assigned it.
        setupTabs();
        setupViewPager();
    }

	@Override
	public void onResume() {
		super.onResume();
		
		// A screen view is sent on every resume, so returning to this screen from another one
		// counts again.
		Tracker t = ((MainApplication) getApplicationContext()).getTracker();
		t.setScreenName("Route Details");
		t.send(new HitBuilders.AppViewBuilder().build());
	}

	/**
	 * Asks the user for confirmation. Only the positive button writes the route to the favourite
	 * store and shows a toast; cancel just dismisses the dialog.
	 */
	private void showLikeDialog() {
		// Setup Dialog Builder
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.route_like_msg))
			.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Store Favourite Route
					HKBusRoute r = new HKBusRoute();
					r.route_id = route_id;
					r.route_name = route_name;
					r.company_name = company_name;
					r.company_code = "CODE";
					r.start = start;
					r.end = end;
					new FavouriteRouteStore(RouteDetailsActivity.this).addMyRoute(r);
					
					Toast.makeText(RouteDetailsActivity.this, R.string.route_like_finished, Toast.LENGTH_LONG).show();
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		
		// Show the dialog
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void showReportErrorDialog() {
		// Setup Dialog View
		View dview = getLayoutInflater().inflate(R.layout.dialog_report_route_errors, null);
		comment = (EditText) dview.findViewById(R.id.comment);
		
		// Setup Dialog Builder
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(dview)
			.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Whitespace-only input counts as empty: "  " trims to "", and the dialog then
					// closes without sending anything.
					String s = comment.getText().toString().trim();
					if (!s.isEmpty()) performSubmitReport();
					dialog.dismiss();
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		
		// Show the Dialog
		AlertDialog dialog = builder.create();
		// Asks for the keyboard to appear together with the dialog so the user can type at once.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();
	}

	/**
	 * Builds the query from route_id, the location saved in preferences and the comment text,
	 * trimmed again here. It then starts the request with execute, and the listener reports the
	 * outcome in a one-button dialog.
	 */
	private void performSubmitReport() {
		LatLng location = pref.getUserLocation();
		Map<String, String> params = new HashMap<>();
		params.put("route_id", Integer.toString(route_id));
		// Coordinates are sent as Double.toString text; for example, 22.3 becomes "22.3".
		params.put("lat", Double.toString(location.latitude));
		params.put("lng", Double.toString(location.longitude));
		params.put("issue", comment.getText().toString().trim());
		
		HttpGetRequest task = new HttpGetRequest(this, "https://transit-feedback.example/api/feedback/report_route_issue", params);
		task.setOnFinishListener(new HttpGetRequest.OnFinishListener() {
			
			@Override
			public void onSuccessful(String result) {
				// Neither outcome handler reads the result string; each one only shows a message
				// to the user.
				AlertDialog.Builder builder = new AlertDialog.Builder(RouteDetailsActivity.this);
				builder.setMessage(R.string.route_report_errors_finish)
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
				AlertDialog dialog = builder.create();
				dialog.show();
			}
			
			@Override
			public void onFailed(String result) {
				AlertDialog.Builder builder = new AlertDialog.Builder(RouteDetailsActivity.this);
				builder.setMessage(R.string.route_report_errors_error)
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});
		task.execute();
	}

	private void setupViewPager() {
		// Setup the Pager
		view_pager = (ViewPager) findViewById(R.id.view_pager);
		adapter = new RoutePageAdapter(getSupportFragmentManager());
		view_pager.setAdapter(adapter);
		view_pager.setOffscreenPageLimit(NUM_PAGES);
		
		// Setup listener
		view_pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int page) {
				setTab(page);
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			
			@Override
			public void onPageScrollStateChanged(int state) {}
		});
	}

	/**
	 * Resets all three tabs to their grey, unselected look, then highlights the tab matching page.
	 * A page outside 0 to 2 leaves every tab plain.
	 */
	private void setTab(int page) {
		// Reset all Tabs
		tab_details.setBackgroundResource(R.drawable.route_tab_unselected_bg);
		tab_from_start.setBackgroundResource(R.drawable.route_tab_unselected_bg);
		tab_from_end.setBackgroundResource(R.drawable.route_tab_unselected_bg);
		
		// Reset all icons
		icon_details.setImageResource(R.drawable.schedule_grey);
		icon_from_start.setImageResource(R.drawable.from_start_grey);
		icon_from_end.setImageResource(R.drawable.from_end_grey);
		
		// Reset all texts
		text_details.setTextColor(text_unselected);
		text_from_start.setTextColor(text_unselected);
		text_from_end.setTextColor(text_unselected);
		
		// Set for active tab
		switch (page) {
		case 0:
			tab_details.setBackgroundResource(R.drawable.route_tab_selected_bg);
			icon_details.setImageResource(R.drawable.schedule);
			text_details.setTextColor(text_selected);
			break;
		case 1:
			tab_from_start.setBackgroundResource(R.drawable.route_tab_selected_bg);
			icon_from_start.setImageResource(R.drawable.from_start);
			text_from_start.setTextColor(text_selected);
			break;
		case 2:
			tab_from_end.setBackgroundResource(R.drawable.route_tab_selected_bg);
			icon_from_end.setImageResource(R.drawable.from_end);
			text_from_end.setTextColor(text_selected);
			break;
		}
	}

	private void setupTabs() {
		// Init tab componetns
		tab_details = (LinearLayout) findViewById(R.id.tab_details);
		tab_from_start = (LinearLayout) findViewById(R.id.tab_from_start);
		tab_from_end = (LinearLayout) findViewById(R.id.tab_from_end);
		
		icon_details = (ImageView) findViewById(R.id.icon_details);
		icon_from_start = (ImageView) findViewById(R.id.icon_from_start);
		icon_from_end = (ImageView) findViewById(R.id.icon_from_end);
		
		text_details = (TextView) findViewById(R.id.text_details);
		text_from_start = (TextView) findViewById(R.id.text_from_start);
		text_from_end = (TextView) findViewById(R.id.text_from_end);
		
		// Set Listeners for each tab
		tab_details.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Track Event in GA
				Tracker t = ((MainApplication) getApplicationContext()).getTracker();
				t.send(new HitBuilders.EventBuilder()
						.setCategory("Routes")
						.setAction("Browse Route")
						.setLabel(company_name + ":" + route_name)
						.build());
				
				view_pager.setCurrentItem(0);
			}
		});
		
		tab_from_start.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Track Event in GA
				Tracker t = ((MainApplication) getApplicationContext()).getTracker();
				t.send(new HitBuilders.EventBuilder()
						.setCategory("Routes")
						.setAction("Browse Stops (1)")
						.setLabel(company_name + ":" + route_name)
						.build());
				
				view_pager.setCurrentItem(1);
			}
		});
		
		tab_from_end.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Track Event in GA
				Tracker t = ((MainApplication) getApplicationContext()).getTracker();
				t.send(new HitBuilders.EventBuilder()
						.setCategory("Routes")
						.setAction("Browse Stops (2)")
						.setLabel(company_name + ":" + route_name)
						.build());
				
				view_pager.setCurrentItem(2);
			}
		});
		
		// Show first tab in default
		setTab(0);
	}
	
	/**
	 * Builds each page's fragment from the activity's route fields whenever the pager asks for it.
	 */
	private class RoutePageAdapter extends FragmentStatePagerAdapter {

		public RoutePageAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment;
			Bundle data;
			
			switch (position) {
			case 0:
				fragment = new RouteDetailsWebViewFragment();
				data = new Bundle();
				data.putInt("ROUTE_ID", route_id);
				break;

			// Pages 1 and 2 use the same fragment class and the same route data. Only ROUTE_SEQ
			// differs: 1 for the from-start tab and 2 for the from-end tab.
			case 1:
				fragment = new RouteDetailsStopsFragment();
				data = new Bundle();
				data.putInt("ROUTE_ID", route_id);
				data.putString("ROUTE_NAME", route_name);
				data.putString("ROUTE_START", start);
				data.putString("ROUTE_END", end);
				data.putInt("ROUTE_SEQ", 1);
				break;
			
			case 2:
				fragment = new RouteDetailsStopsFragment();
				data = new Bundle();
				data.putInt("ROUTE_ID", route_id);
				data.putString("ROUTE_NAME", route_name);
				data.putString("ROUTE_START", start);
				data.putString("ROUTE_END", end);
				data.putInt("ROUTE_SEQ", 2);
				break;
				
			// This case is not reached while getCount returns 3. It would produce an empty
			// fragment with no arguments.
			default:
				fragment = new Fragment();
				data = null;
				break;
			}
			
			// Arguments are set only when a bundle was built, so the default fragment gets none.
			if (data != null) {
				fragment.setArguments(data);
			}
			
			return fragment;
		}

		@Override
		public int getCount() {
			// This count must stay in step with the three cases in getItem and the three tabs in
			// setTab.
			return NUM_PAGES;
		}
	}

}
