package com.velvovik.hkbus.billing;

import android.os.AsyncTask;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;
import com.velvovik.hkbus.MainActivity;
import com.velvovik.hkbus.config.ConfigFile;
import com.velvovik.hkbus.utilities.UserPreferences;

import java.util.ArrayList;

/**
 * Asks the billing service which items this user owns and stores the ads status: purchased when
 * the ads-free item is among them, not purchased otherwise. Without an answer the status is left
 * unknown, so the next start asks again.
 */
public class CheckAdsPurchaseTask extends AsyncTask<Void, Void, Integer> {

	MainActivity activity;
	IInAppBillingService billing_service;

	public CheckAdsPurchaseTask(MainActivity activity, IInAppBillingService billing_service) {
		this.activity = activity;
		this.billing_service = billing_service;
	}

	@Override
	protected Integer doInBackground(Void... params) {
		try {
			Bundle owned = billing_service.getPurchases(3, activity.getPackageName(), "inapp", null);
			// A response code of 0 is BILLING_RESPONSE_RESULT_OK.
			if (owned.getInt("RESPONSE_CODE") != 0) return ConfigFile.ADS_STATUS_UNKNOWN;

			ArrayList<String> items = owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
			if (items != null && items.contains(ConfigFile.ADS_FREE_PRODUCT_ID)) {
				return ConfigFile.ADS_STATUS_PURCHASED;
			}
			return ConfigFile.ADS_STATUS_NOT_PURCHASED;
		} catch (Exception e) {
			e.printStackTrace();
			return ConfigFile.ADS_STATUS_UNKNOWN;
		}
	}

	@Override
	protected void onPostExecute(Integer status) {
		new UserPreferences(activity).setAdsStatus(status);
		activity.updateAdsVisibility();
	}
}
