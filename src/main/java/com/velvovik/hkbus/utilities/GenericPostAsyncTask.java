/*
 * Sends a form-encoded POST of paired names and values to a given URL in the background and hands
 * the response text to an optional listener. Callers construct the task, optionally set a
 * listener, and call disableProgressBar before execute, because onPreExecute reads that flag to
 * decide whether to show a non-cancelable progress dialog. doInBackground sets success.
 * onPostExecute then dismisses any dialog and routes the result to onSuccessful or onFailed
 * according to that flag.
 */
package com.velvovik.hkbus.utilities;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.velvovik.hkbus.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class GenericPostAsyncTask extends AsyncTask<Void, Void, String> {
	/**
	 * onFailed always receives an empty string, because doInBackground returns "" after any
	 * exception.
	 */
	public interface OnFinishListener {
		public void onSuccessful(String result);
		public void onFailed(String result);
	}

	ProgressDialog progress_dialog;
	
	Context context;
	String url;
	ArrayList<String> para_names;
	ArrayList<String> para_values;
	OnFinishListener listener;
	
	/**
	 * Written by doInBackground and read in onPostExecute to choose the listener callback.
	 */
	boolean success = false;
	boolean pbar_disabled = false;
	
	public GenericPostAsyncTask(Context context, String url, ArrayList<String> para_names, ArrayList<String> para_values) {
		this.context = context;
		this.url = url;
		this.para_names = para_names;
		this.para_values = para_values;
	}
	
	public void setOnFinishListener(OnFinishListener listener) {
		this.listener = listener;
	}
	
	public void disableProgressBar() {
		pbar_disabled = true;
	}
	
	@Override
	protected void onPreExecute() {
		
		if (!pbar_disabled) {
			progress_dialog = new ProgressDialog(context);
			progress_dialog.setMessage(context.getResources().getString(R.string.please_wait));
			progress_dialog.setCancelable(false);
			progress_dialog.show();
		}
		
		success = false;
	}
	
	@Override
	protected String doInBackground(Void... params) {
		HttpClient http_client = new DefaultHttpClient();
		HttpPost post = new HttpPost(url);
		
        try {
        			
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			
	        // Create the POST fields
			for (int i = 0; i < para_names.size(); i++) {
				// Names and values are paired by index, so para_values needs at least as many
				// entries as para_names. Any extra values are ignored.
				String name = para_names.get(i);
				String value = para_values.get(i);
				nameValuePairs.add(new BasicNameValuePair(name, value));
			}
	        
			// Fields are URL-encoded as UTF-8 form data.
			post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "utf-8"));
			
			// POST
	        HttpResponse http_response = http_client.execute(post);
	        // success becomes true only after the body has been fully read, so a failure while
	        // reading still reports onFailed.
	        String responseText = EntityUtils.toString(http_response.getEntity(), "UTF-8");	        
	        
	        // Remember to set the success flag
    		success = true;
	        http_client.getConnectionManager().shutdown();
	        
	        return responseText;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Reached only after an exception. It reports failure with an empty response and releases
		// connections, as the success path does.
		success = false;
		http_client.getConnectionManager().shutdown();
		return "";
	}
	
	@Override
	protected void onPostExecute(String results) {
		if (progress_dialog != null) {
			progress_dialog.dismiss();
		}
		
		// With no listener set, the result is simply dropped.
		if (success) {
			if (listener != null)
				listener.onSuccessful(results);
		} else {
			if (listener != null)
				listener.onFailed(results);
		}
	}
}
