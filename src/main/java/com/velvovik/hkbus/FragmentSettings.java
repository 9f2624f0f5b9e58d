/*
 * Builds the settings page. onCreateView inflates the layout, creates the shared UserPreferences
 * object and wires each row to a click handler that sends an analytics event and then opens a
 * dialog, activity or link, or starts a background POST. The ads-free row starts an in-app
 * purchase through the billing service held by MainActivity. onActivityResult checks the returned
 * product, stores the paid status and posts the purchase record; closing the success dialog
 * rebuilds the row and asks MainActivity to update its ads. The feedback dialog puts its three
 * input views into fields that submitUserComment reads when submit is pressed.
 */
package com.velvovik.hkbus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.velvovik.hkbus.utilities.BrowseHistory;
import com.velvovik.hkbus.utilities.GenericPostAsyncTask;
import com.velvovik.hkbus.utilities.UserPreferences;
import com.velvovik.hkbus.view.WebViewActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings screen fragment; it casts its host to MainActivity (right_menu, billing_service,
 * updateAdsVisibility) and its application to MainApplication for the analytics tracker.
 */
public class FragmentSettings extends Fragment {  

	/**
	 * Kept as a field because setupAdsFreeOption rewrites its text and listener again after a
	 * purchase completes.
	 */
	TextView settings_ads_free;
	
	/**
	 * Kept as a field so updateNotificationOptionText can relabel it after a choice is made in the
	 * dialog.
	 */
	TextView settings_notification;
	
	UserPreferences pref;
	/**
	 * Input views of the most recently opened feedback dialog; each opening replaces them, and
	 * submitUserComment reads them when submit is tapped.
	 */
	EditText user_name;
	EditText user_email;
	EditText user_comment;
	
	/**
	 * Labels for notification options 0 to 3, loaded once in onCreateView so
	 * updateNotificationOptionText can pick one by index.
	 */
	String notify_all;
	String notify_vibrate;
	String notify_silent;
	String notify_disabled;
	
	   /**
	    * Inflates the page, shows the current ads and notification state, and attaches one click
	    * handler per row before returning the view.
	    */
	   @Override  
	   public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			   Bundle savedInstanceState) { 
	  
		   View view = inflater.inflate(R.layout.fragment_settings, container, false); 
		   // Created before the helper calls below, since setupAdsFreeOption and
		   // updateNotificationOptionText both read stored values through it.
		   pref = new UserPreferences(getActivity());
		   
		   settings_ads_free = (TextView)view.findViewById(R.id.settings_ads_free);
		   setupAdsFreeOption();
		   
		   settings_notification = (TextView)view.findViewById(R.id.settings_notification);
		   // All four labels must be loaded before updateNotificationOptionText runs, otherwise
		   // the row would be given null text.
		   notify_all = getActivity().getResources().getString(R.string.settings_notification_all);
		   notify_vibrate = getActivity().getResources().getString(R.string.settings_notification_vibrate);
		   notify_silent = getActivity().getResources().getString(R.string.settings_notification_silent);
		   notify_disabled = getActivity().getResources().getString(R.string.settings_notification_disabled);
		   updateNotificationOptionText();
		   
	       TextView settings_clear_history = (TextView)view.findViewById(R.id.settings_clear_history);
	       TextView settings_set_home = (TextView)view.findViewById(R.id.settings_set_home);
	       TextView settings_share = (TextView)view.findViewById(R.id.settings_share);
	       TextView settings_comments = (TextView)view.findViewById(R.id.settings_comments);
	       TextView settings_google_play = (TextView)view.findViewById(R.id.settings_google_play);
	       TextView settings_facebook = (TextView)view.findViewById(R.id.settings_facebook);
	       TextView settings_terms = (TextView)view.findViewById(R.id.settings_terms);
	       TextView settings_privacy = (TextView)view.findViewById(R.id.settings_privacy);
	       
	       // Set up on click listeners
	       settings_notification.setOnClickListener(new View.OnClickListener() {
	    	   @Override
	    	   public void onClick(View v) {	    		   
	    		   // Notification Setting pressed
	    		   // Send Google Analytics event
	    			Tracker t = ((MainApplication)getActivity().getApplicationContext()).getTracker();
	    	        // Every row handler in this method first sends an event with category
	    	        // "Settings" and its own action name, then does its work.
	    	        t.send(new HitBuilders.EventBuilder()
			    		.setCategory("Settings")
			    		.setAction("Notification Setting")
			    		.build());
	    		   
	    		   // The list items come from R.array.settings_notification and the tapped index
	    		   // is stored as the notify option, so the array order must match cases 0 to 3 in
	    		   // updateNotificationOptionText; tapping the second item stores 1 and the row
	    		   // then shows the vibrate label.
	    		   AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    		   builder.setTitle(R.string.settings_notification)
	    		   	   .setItems(R.array.settings_notification, new DialogInterface.OnClickListener(){
	    		   		   @Override
	    		   		   public void onClick(DialogInterface dialog, int which) {
	    		   			   pref.setNotifyOption(which);
	    		   			   updateNotificationOptionText();
	    		   		   }
	    		   	   })
	    		   	   .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	    		   		   public void onClick(DialogInterface dialog, int id) {
	    		   			   dialog.dismiss();
	    		   		   }
	    		   	   });
	    		   AlertDialog dialog = builder.create();
	    		   dialog.show();
	    	   }
	       });
	       
	       settings_set_home.setOnClickListener(new View.OnClickListener() {
	    	   @Override
	    	   public void onClick(View v) {
	    		   // Set Home Location pressed
	    		   // Send Google Analytics event
	    			Tracker t = ((MainApplication)getActivity().getApplicationContext()).getTracker();
	    	        t.send(new HitBuilders.EventBuilder()
			    		.setCategory("Settings")
			    		.setAction("Set Home Location")
			    		.build());
	    			
	    		   Intent intent = new Intent(getActivity(), HomeLocationActivity.class);
	    		   getActivity().startActivity(intent);	    		   
	    	   }
	       });
	       
	       settings_clear_history.setOnClickListener(new View.OnClickListener() {
	    	   @Override
	    	   public void onClick(View v) {
	    		   // Clear Browse History pressed
	    		   // Send Google Analytics event
	    			Tracker t = ((MainApplication)getActivity().getApplicationContext()).getTracker();
	    	        t.send(new HitBuilders.EventBuilder()
			    		.setCategory("Settings")
			    		.setAction("Clear Browse History")
			    		.build());
	    			
	    		   // Clears the stored history, then refreshes the right-hand menu if the activity
	    		   // has created it, so the menu stops listing the removed entries.
	    		   BrowseHistory browse_history = new BrowseHistory(getActivity());
	    		   browse_history.clearHistory();
	    		   MenuRightFragment mr = ((MainActivity)getActivity()).right_menu;
	    		   if (mr != null) {
	    			   mr.refreshHistory();
	    		   }
	    		   
	    		   Toast.makeText(getActivity(), R.string.settings_clear_history_finished, Toast.LENGTH_LONG).show();
	    	   }
	       });
	       
	       settings_share.setOnClickListener(new View.OnClickListener() {
	    	   @Override
	    	   public void onClick(View v) {
	    		   // Share App pressed
	    		   // Send Google Analytics event
	    			Tracker t = ((MainApplication)getActivity().getApplicationContext()).getTracker();
	    	        t.send(new HitBuilders.EventBuilder()
			    		.setCategory("Settings")
			    		.setAction("Share App")
			    		.build());
	    			
	    		   // Shown through the child fragment manager under the tag "SHARE_APP", which
	    		   // ties the dialog to this fragment.
	    		   DialogShareApp dialog = DialogShareApp.newInstance();
	    		   dialog.show(getChildFragmentManager(), "SHARE_APP");
	    	   }
	       });
	       
	       settings_comments.setOnClickListener(new View.OnClickListener() {
	    	   @Override
	    	   public void onClick(View v) {
	    		   // Submit Feedback pressed
	    		   // Send Google Analytics event
	    			Tracker t = ((MainApplication)getActivity().getApplicationContext()).getTracker();
	    	        t.send(new HitBuilders.EventBuilder()
			    		.setCategory("Settings")
			    		.setAction("Submit Feedback")
			    		.build());
	    			
	    		   AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    		   LayoutInflater inflater = getActivity().getLayoutInflater();
	    		   // Inflated with a null parent because the AlertDialog supplies its own
	    		   // container through setView.
	    		   View dialog = inflater.inflate(R.layout.dialog_submit_comment, null);
	    		   // Stored in fields rather than locals so submitUserComment can read the typed
	    		   // text when the submit button is pressed later.
	    		   user_name = (EditText)dialog.findViewById(R.id.name);
	    		   user_email = (EditText)dialog.findViewById(R.id.email);
	    		   user_comment = (EditText)dialog.findViewById(R.id.comment);
	    		   
	    		   builder.setView(dialog)
	    		   	   .setTitle(R.string.submit_comment)
	    		   	   .setPositiveButton(R.string.submit_comment_submit, new DialogInterface.OnClickListener() {
			    		   @Override
			    		   public void onClick(DialogInterface dialog, int id) {
			    			   submitUserComment();
			    		   }
	    		   	   })
	    		   	   .setNegativeButton(R.string.submit_comment_cancel, new DialogInterface.OnClickListener() {
	    		   		   public void onClick(DialogInterface dialog, int id) {
	    		   			   dialog.dismiss();
	    		   		   }
	    		   	   });
	    		   
	    		   AlertDialog d = builder.create();
	    		   d.show();
	    	   }
	       });
	       
	       settings_google_play.setOnClickListener(new View.OnClickListener() {
	    	   @Override
	    	   public void onClick(View v) {
	    		   // Google Play pressed
	    		   // Send Google Analytics event
	    			Tracker t = ((MainApplication)getActivity().getApplicationContext()).getTracker();
	    	        t.send(new HitBuilders.EventBuilder()
			    		.setCategory("Settings")
			    		.setAction("Go to Google Play")
			    		.build());
	    			
	    		   // The market scheme opens the store app; if no activity handles it,
	    		   // startActivity throws ActivityNotFoundException and the same package page is
	    		   // opened through the web address instead.
	    		   final String appPackageName = getActivity().getPackageName();
	    		   try {
	    			   Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
	    			   getActivity().startActivity(intent);
	    		   } catch (ActivityNotFoundException anfe) {
	    			   Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName));
	    			   startActivity(intent);
	    		   }
	    	   }
	       });
	       
	       settings_facebook.setOnClickListener(new View.OnClickListener() {
	    	   @Override
	    	   public void onClick(View v) {
	    		   // Facebook pressed
	    		   // Send Google Analytics event
	    			Tracker t = ((MainApplication)getActivity().getApplicationContext()).getTracker();
	    	        t.send(new HitBuilders.EventBuilder()
			    		.setCategory("Settings")
			    		.setAction("Go to Facebook")
			    		.build());
	    			
	    		   try {
	    			   // getPackageInfo throws when the Facebook app is not installed, which sends
	    			   // control to the web page in the catch; since any Exception is caught, a
	    			   // failure to open the fb: link also falls back there.
	    			   getActivity().getPackageManager().getPackageInfo("com.facebook.katana", 0);
		    		   Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/000000000000000"));
	    			   startActivity(intent);
	    		   } catch (Exception e) {
	    			   Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/example.transitpage"));
	    			   startActivity(intent);
	    		   }
	    	   }
	       });
	       
	       settings_terms.setOnClickListener(new View.OnClickListener() {
	    	   @Override
	    	   public void onClick(View v) {
	    		   // Terms of Service pressed
	    		   // Send Google Analytics event
	    			Tracker t = ((MainApplication)getActivity().getApplicationContext()).getTracker();
	    	        t.send(new HitBuilders.EventBuilder()
			    		.setCategory("Settings")
			    		.setAction("Click on Terms")
			    		.build());
	    			
	    		   // Opens the in-app web view with the page title and address passed as the TITLE
	    		   // and URL extras.
	    		   Intent intent = new Intent(getActivity(), WebViewActivity.class);
	    		   intent.putExtra("TITLE", getActivity().getResources().getString(R.string.settings_terms));
	    		   intent.putExtra("URL", "http://transit-app.example/api/home/terms");
	    		   getActivity().startActivity(intent);
	    	   }
	       });
	       
	       settings_privacy.setOnClickListener(new View.OnClickListener() {
	    	   @Override
	    	   public void onClick(View v) {
	    		   // Privacy Policies pressed
	    		   // Send Google Analytics event
	    			Tracker t = ((MainApplication)getActivity().getApplicationContext()).getTracker();
	    	        t.send(new HitBuilders.EventBuilder()
			    		.setCategory("Settings")
			    		.setAction("Click on Privacy Policies")
			    		.build());
	    			
	    		   // Same pattern as the terms row, with the privacy title and address.
	    		   Intent intent = new Intent(getActivity(), WebViewActivity.class);
	    		   intent.putExtra("TITLE", getActivity().getResources().getString(R.string.settings_privacy));
	    		   intent.putExtra("URL", "http://transit-app.example/api/home/privacy");
	    		   getActivity().startActivity(intent);
	    	   }
	       });
	       
	       return view;  
	   }  
	   
	   /**
	    * Shows either the paid label with no click action, or the buy label with a confirm dialog
	    * that starts the purchase. It runs on creation and again when the purchase-done dialog is
	    * closed, so the row switches to the paid label once pref holds 101.
	    */
	   private void setupAdsFreeOption() {
		   // Setup the "Ads Free" option (101 = ads free already paid)
		   if (pref.getAdsStatus() == 101) {
			   settings_ads_free.setText(R.string.settings_ads_free_paid);
			   // Removing the listener stops a paid user from starting another purchase of the
			   // same item.
			   settings_ads_free.setOnClickListener(null);
		   } else {
			   settings_ads_free.setText(R.string.settings_ads_free);
			   settings_ads_free.setOnClickListener(new View.OnClickListener() {
				   @Override
				   public void onClick(View v) {
					   AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					   builder.setMessage(R.string.settings_ads_free_message)
					   		  .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// Get billing api service from the parent activity
									IInAppBillingService billing_service = ((MainActivity)getActivity()).billing_service;
									
									try {
										// Requests a buy intent for product "hkbus_ads_free" of
										// type "inapp", with 3 as the billing API version and the
										// user's UUID as payload; the BUY_INTENT pending intent in
										// the returned bundle then launches the purchase flow with
										// request code 200, which onActivityResult checks.
										Bundle buy_intent = billing_service.getBuyIntent(3, getActivity().getPackageName(), "hkbus_ads_free", "inapp", pref.getUUID());
										PendingIntent pintent = buy_intent.getParcelable("BUY_INTENT");
										getActivity().startIntentSenderForResult(pintent.getIntentSender(), 200, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
									} catch (Exception e) {
										// Any exception from the request or the launch is only
										// printed, so the dialog closes without a purchase being
										// started.
										e.printStackTrace();
									}
								}
							})
					   		   .create()
					   		   .show();
				   }
			   });
		   }
	   }
	   
	   /**
	    * Maps the stored option to its label; a value outside 0 to 3 matches no case and leaves
	    * the current text unchanged.
	    */
	   private void updateNotificationOptionText() {
		   int notify = pref.getNotifyOption();
		   switch (notify) {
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
	    * Sends the feedback as a POST with four fields. Names and values are added in the same
	    * order, so the name at index i pairs with the value at index i, for example "comment" at 3
	    * with the typed comment.
	    */
	   private void submitUserComment() {
		   // Prepare the parameter list
		   ArrayList<String> para_names = new ArrayList<String>();
		   ArrayList<String> para_values = new ArrayList<String>();
		   
		   para_names.add("uuid");
		   para_names.add("name");
		   para_names.add("email");
		   para_names.add("comment");
		   
		   String name = user_name.getText().toString();
		   String email = user_email.getText().toString();
		   String comment = user_comment.getText().toString();
		   
		   // The UUID goes first to line up with "uuid" at index 0 of the name list.
		   para_values.add(new UserPreferences(getActivity()).getUUID());
		   para_values.add(name);
		   para_values.add(email);
		   para_values.add(comment);
		   
		   // Create a generic POST task (see GenericPostAsyncTask.java in the utilities package)
		   GenericPostAsyncTask task = new GenericPostAsyncTask(getActivity(), "https://transit-app.example/api/user/submit_comment", para_names, para_values);
		   // Only success gets a response; onFailed is empty, so a failed submit shows the user
		   // nothing.
		   task.setOnFinishListener(new GenericPostAsyncTask.OnFinishListener() {
			   @Override
			   public void onSuccessful(String results) {
				   // The dialog is built from the activity, so none is shown once the page has
				   // been left.
				   if (getActivity() != null)
					   showFinishDialog();
			   }
			   
			   @Override
			   public void onFailed(String results) {}
		   });
		   
		   // Execute the task
		   task.execute();
	   }
	   
	   /**
	    * Confirms that the feedback was posted; it builds the dialog from getActivity, which is
	    * why its caller first checks that the activity is still attached.
	    */
	   private void showFinishDialog() {
		   AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		   builder.setMessage(R.string.submit_done)
		   		  .setPositiveButton(R.string.submit_done_close, new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int id) {
						   dialog.dismiss();
					   }
		   		  })
		   		  .create()
		   		  .show();
	   }
	   
	   @Override
	   public void onResume() {
		   super.onResume();
		   
		   // Send Google Analytics event
		   Tracker t = ((MainApplication)getActivity().getApplicationContext()).getTracker();
		   // A screen view is sent on every resume, so coming back to the page counts again.
		   t.setScreenName("Settings");
		   t.send(new HitBuilders.AppViewBuilder().build());
	   }
	   
	   @Override
	   public void onActivityResult(int requestCode, int resultCode, Intent data) {
		   // If this is a billing callback
		   if (requestCode == 200) {
			   String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			   String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			   
			   // If the purchase was successful
			   if (resultCode == Activity.RESULT_OK) {
				   try {
					   // The purchase data is JSON, and only its productId is read here; the whole
					   // string and its signature are forwarded unchanged to the server.
					   JSONObject purchase = new JSONObject(purchaseData);
					   String product_id = purchase.getString("productId");
					   
					   if (product_id.compareTo("hkbus_ads_free") == 0) {
						   // The paid status is stored before the record is posted, so the
						   // ads-free state is kept on the device even when the POST fails.
						   pref.setAdsStatus(101);
						   submitPurchaseRecord(product_id, purchaseData, dataSignature);
					   }
				   } catch (JSONException e) {
					   e.printStackTrace();
				   }
			   }
		   }
	   }
	   
	   /**
	    * Posts the UUID, product id, raw purchase JSON, its signature and the platform "android"
	    * as five index-matched name and value pairs; success shows the purchase-done dialog, and
	    * failure shows nothing.
	    */
	   private void submitPurchaseRecord(String product_id, String data, String signature) {
		   // Prepare the parameter list
		   ArrayList<String> params = new ArrayList<String>();
		   ArrayList<String> values = new ArrayList<String>();
		   
		   params.add("uuid");
		   params.add("product_id");
		   params.add("data");
		   params.add("sign");
		   params.add("platform");
		   
		   values.add(pref.getUUID());
		   values.add(product_id);
		   values.add(data);
		   values.add(signature);
		   values.add("android");
		   
		   // Create a generic POST task (see GenericPostAsyncTask.java in the utilities package)
		   GenericPostAsyncTask task = new GenericPostAsyncTask(getActivity(), "http://transit-app.example/api/user/submit_purchase_record", params, values);
		   task.setOnFinishListener(new GenericPostAsyncTask.OnFinishListener() {
			   @Override
			   public void onSuccessful(String results) {
				   showPurchaseFinishDialog();
			   }
			   
			   @Override
			   public void onFailed(String results) {}
		   });
		   
		   // Execute the task
		   task.execute();
	   }
	   
	   /**
	    * Closing this dialog reruns setupAdsFreeOption, which now finds status 101 and shows the
	    * paid label, then asks MainActivity to refresh ad visibility.
	    */
	   private void showPurchaseFinishDialog() {
		   AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		   builder.setMessage(R.string.settings_ads_free_finish)
		   		  .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int id) {
						   setupAdsFreeOption();
						   ((MainActivity)getActivity()).updateAdsVisibility();
						   dialog.dismiss();
					   }
		   		  })
		   		  .create()
		   		  .show();
	   }
}
