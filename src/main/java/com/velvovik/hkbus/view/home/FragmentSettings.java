/*
 * Shows the settings screen. It inflates a layout, binds ten TextViews to it, and gives each
 * tappable row a click handler that first sends an analytics event and then opens a dialog, an
 * activity, a store or web page, or clears the browse history. The notification row reads and
 * writes a stored option index through UserPreferences, and updateNotificationOptionText maps that
 * index to one of four strings loaded in onCreateView. The feedback row keeps the dialog's three
 * EditTexts in fields so that submitUserComment can read them later and post them through an
 * HttpPostRequest, whose callbacks show a result dialog or a toast.
 */
package com.velvovik.hkbus.view.home;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.velvovik.hkbus.MainApplication;
import com.velvovik.hkbus.R;
import com.velvovik.hkbus.utilities.BrowseHistory;
import com.velvovik.hkbus.utilities.Helper;
import com.velvovik.hkbus.utilities.HttpPostRequest;
import com.velvovik.hkbus.utilities.UserPreferences;
import com.velvovik.hkbus.view.WebViewActivity;
import com.velvovik.hkbus.view.dialog.DialogShareApp;
import com.velvovik.hkbus.view.setting.HomeLocationActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

public class FragmentSettings extends Fragment {
	
	/**
	 * Created in onCreateView, so it is null until the view exists. The notification handlers and
	 * updateNotificationOptionText both rely on it.
	 */
	UserPreferences pref;
	/**
	 * Filled only when the feedback dialog is built, and submitUserComment reads them, so that
	 * method must not run before the dialog exists. Each new dialog replaces the previous
	 * references.
	 */
	EditText user_name, user_email, user_comment;
	
	// Strings for Notification Option
	String notify_all, notify_vibrate, notify_silent, notify_disabled;
	
	/**
	 * These fields are assigned by ButterKnife.bind in onCreateView through the binder, not by
	 * hand, and they stay null before that call.
	 */
	@Bind(R.id.settings_notification) TextView settings_notification;
	@Bind(R.id.settings_clear_history) TextView settings_clear_history;
	@Bind(R.id.settings_set_home) TextView settings_set_home;
	@Bind(R.id.settings_share) TextView settings_share;
	@Bind(R.id.settings_google_play) TextView settings_google_play;
	@Bind(R.id.settings_facebook) TextView settings_facebook;
	
	@Bind(R.id.settings_terms) TextView settings_terms;
	@Bind(R.id.settings_privacy) TextView settings_privacy;
	@Bind(R.id.settings_comments) TextView settings_comments;
	
	@Bind(R.id.settings_version) TextView settings_version;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Without this the fragment's onCreateOptionsMenu is never called, and the settings menu
		// is never added.
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The last two arguments ensure LayoutParams are inflated
        // properly.
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        // Must run before any bound TextView is used below, or the setText and listener calls
        // would hit null fields.
        ButterKnife.bind(this, view);
        pref = new UserPreferences(getActivity());

        // The app version returned by Helper is passed as the format argument of the
        // settings_version string resource.
        String version = getString(R.string.settings_version, Helper.getVersion(getActivity()));
        settings_version.setText(version);

        // These strings are loaded before updateNotificationOptionText runs so that its switch has
        // text to set. They correspond to option indexes 0 to 3 in this order.
        notify_all = getString(R.string.settings_notification_all);
        notify_vibrate = getString(R.string.settings_notification_vibrate);
        notify_silent = getString(R.string.settings_notification_silent);
        notify_disabled = getString(R.string.settings_notification_disabled);

        updateNotificationOptionText();

        settings_notification.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each handler fetches the shared Tracker from the application object, and this
                // cast requires the application class to be MainApplication.
                Tracker t = ((MainApplication) getActivity().getApplicationContext()).getTracker();
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("Settings")
                        .setAction("Notification Setting")
                        .build());

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.settings_notification)
                        .setItems(R.array.settings_notification, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                pref.setNotifyOption(which);
                                // Refreshes the row label at once so that it shows the choice just
                                // stored.
                                updateNotificationOptionText();
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        // Set Home
        settings_set_home.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Tracker t = ((MainApplication) getActivity().getApplicationContext()).getTracker();
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("Settings")
                        .setAction("Set Home Location")
                        .build());
                Intent intent = new Intent(getActivity(), HomeLocationActivity.class);
                getActivity().startActivity(intent);
            }
        });

        // Clear history
        settings_clear_history.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Tracker t = ((MainApplication) getActivity().getApplicationContext()).getTracker();
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("Settings")
                        .setAction("Clear Browse History")
                        .build());
                // A new BrowseHistory is created on each click, and the toast below appears only
                // after clearHistory returns.
                new BrowseHistory(getActivity()).clearHistory();

                Toast.makeText(getActivity(), R.string.settings_clear_history_finished, Toast.LENGTH_LONG).show();
            }
        });

        // Share
        settings_share.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Tracker t = ((MainApplication) getActivity().getApplicationContext()).getTracker();
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("Settings")
                        .setAction("Share App")
                        .build());
                DialogShareApp dialog = DialogShareApp.newInstance();
                // The child fragment manager ties the dialog to this fragment, and the tag
                // identifies it within that manager.
                dialog.show(FragmentSettings.this.getChildFragmentManager(), "SHARE_APP");
            }
        });

        // Comments
        settings_comments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker t = ((MainApplication) getActivity().getApplicationContext()).getTracker();
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("Settings")
                        .setAction("Submit Feedback")
                        .build());

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                LayoutInflater inflater = getActivity().getLayoutInflater();
                // No parent is passed because the AlertDialog supplies the container for this view
                // through setView.
                View dialog = inflater.inflate(R.layout.dialog_submit_comment, null);
                // The views are looked up in the freshly inflated dialog layout and kept in
                // fields, because the submit button's callback reads them later through
                // submitUserComment.
                user_name = (EditText) dialog.findViewById(R.id.name);
                user_email = (EditText) dialog.findViewById(R.id.email);
                user_comment = (EditText) dialog.findViewById(R.id.comment);
                builder.setView(dialog)
                        .setTitle(R.string.submit_comment)
                        .setPositiveButton(R.string.submit_comment_submit, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // User clicked submit button.
                                submitUserComment();
                            }
                        })
                        .setNegativeButton(R.string.submit_comment_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // User cancelled the dialog
                                dialog.dismiss();
                            }
                        });
                AlertDialog d = builder.create();
                d.show();
            }
        });

        // Google Play Store
        settings_google_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker t = ((MainApplication) getActivity().getApplicationContext()).getTracker();
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("Settings")
                        .setAction("Go to Google Play")
                        .build());
                final String appPackageName = getActivity().getPackageName();
                try {
                    // The market scheme opens the store app directly. If no activity handles it,
                    // ActivityNotFoundException sends control to the browser link below.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                    getActivity().startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    // if the Google Play Store App not installed, open in browser
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName));
                    startActivity(intent);
                }
            }
        });

        // Facebook
        settings_facebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker t = ((MainApplication) getActivity().getApplicationContext()).getTracker();
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("Settings")
                        .setAction("Go to Facebook")
                        .build());
                try {
                    // getPackageInfo throws if the named package is not installed, which skips the
                    // app link and goes to the catch branch. Because the catch takes any
                    // Exception, a failure to start the app link also ends in the browser.
                    getActivity().getPackageManager().getPackageInfo("com.facebook.katana", 0);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/000000000000000"));
                    startActivity(intent);
                } catch (Exception e) {
                    //if the Facebook App is not installed, open url in browser
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/exampleapp"));
                    startActivity(intent);
                }

            }
        });

        // Terms
        settings_terms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker t = ((MainApplication) getActivity().getApplicationContext()).getTracker();
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("Settings")
                        .setAction("Click on Terms")
                        .build());
                // WebViewActivity receives the page title and address through the TITLE and URL
                // extras.
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("TITLE", getActivity().getResources().getString(R.string.settings_terms));
                intent.putExtra("URL", "http://service.example/api/home/terms");
                getActivity().startActivity(intent);
            }
        });

        // Privacy
        settings_privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker t = ((MainApplication) getActivity().getApplicationContext()).getTracker();
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("Settings")
                        .setAction("Click on Privacy Policies")
                        .build());
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("TITLE", getActivity().getResources().getString(R.string.settings_privacy));
                intent.putExtra("URL", "http://service.example/api/home/privacy");
                getActivity().startActivity(intent);
            }
        });

        return view;
    } //create view
	
	private void updateNotificationOptionText(){
		// A stored value outside 0 to 3 matches no case, so the label keeps whatever text it
		// already had.
		int notify = pref.getNotifyOption();
		
		switch(notify){
		case 0:
			settings_notification.setText(notify_all);
			break;
		case 1:
			settings_notification.setText(notify_vibrate);
			break;
		case 2:
			settings_notification.setText(notify_silent);
			break;
		case 3:
			settings_notification.setText(notify_disabled);
			break;
		}
	}

	/**
	 * Sends the three fields as the name, email and comment parameters. Nothing is checked here,
	 * so empty fields are sent as empty strings.
	 */
	private void submitUserComment() {
		Map<String, String> params = new HashMap<>();
		String name = user_name.getText().toString();
		String email = user_email.getText().toString();
		String comment = user_comment.getText().toString();
		params.put("name", name);
		params.put("email", email);
		params.put("comment", comment);
		HttpPostRequest task = new HttpPostRequest(getActivity(), "https://service.example/api/user/submit_comment", params);
		// The listener is set before execute so that the callbacks are in place when the request
		// finishes.
		task.setOnFinishListener(new HttpPostRequest.OnFinishListener(){
			@Override
			public void onSuccessful(String result) {
				// Runs only when the request reports success. The dialog is built from the
				// activity, so none is shown once the page has been left.
				if (getActivity() != null) {
					showFinishDialog();
				}
			}

			@Override
			public void onFailed(String result) {
				// Checks that the fragment is still attached, because getActivity returns null
				// after detaching and the toast needs a context.
				if (getActivity() != null) {
					Toast.makeText(getActivity(), R.string.submit_error, Toast.LENGTH_SHORT).show();
				}
			}
		});
		task.execute();
	}
	
	private void showFinishDialog(){
		// Reached only while the fragment is attached, because onSuccessful checks getActivity
		// before calling this.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.submit_done)
			.setPositiveButton(R.string.submit_done_close, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// User clicked OK button.
					dialog.dismiss();
				}
			});
		AlertDialog d = builder.create();
		d.show();
	}
	
	@Override
    public void onResume() {
        super.onResume();
        // Reporting in onResume counts a screen view each time the settings screen comes back to
        // the foreground, not only when it is first created.
        Tracker t = ((MainApplication) getActivity().getApplicationContext()).getTracker();
        t.setScreenName("Settings");
        t.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the settings menu items to the options menu. The setHasOptionsMenu call in onCreate
        // is what makes this method run.
        inflater.inflate(R.menu.menu_settings, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// No item is handled here, and every selection is passed on to the default handling.
		return super.onOptionsItemSelected(item);
	}

}
