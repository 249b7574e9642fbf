/*
 * Shows the app's preference screen, themed from the stored background and theme values, and sends
 * taps on its entries to a folder picker, the theme selector, the about screen or an in-app
 * purchase. The activity watches the default shared preferences, so a new folder value refreshes
 * its summary and a new theme or background value makes the activity recreate itself with the new
 * theme. Purchasing is lazy: the first tap only creates the billing helper and starts its
 * asynchronous setup, and setupListener then calls purchaseRemoveAds again to launch the flow. The
 * result returns through onActivityResult to the helper and on to purchaseListener. onDestroy
 * unregisters the listener and disposes the helper, resetting the field to null, which both
 * callbacks check.
 */
package com.dp.ezfolderplayer.free;

import com.dp.ezfolderplayer.Logger;
import com.dp.ezfolderplayer.ThemeUtils;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.Toast;
import com.dp.ezfolderplayer.free.commerce.billing.BillingHelper;
import com.dp.ezfolderplayer.free.commerce.billing.BillingResult;
import com.dp.ezfolderplayer.free.commerce.billing.Purchase;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Assigned first thing in onCreate; the same instance is used to unregister in onDestroy, so
	 * both calls refer to one listener registration.
	 */
	private SharedPreferences prefs;
	
	private static final String TAG = Logger.makeTag(SettingsActivity.class.getSimpleName());
	
	Preference initialFolderPref = null;
	Preference themeColorPref = null;
	Preference removeAdsPref = null;
	Preference aboutPref = null;
	
	/**
	 * Shown as the folder summary whenever no initial_folder value is stored.
	 */
	private String defaultFolder = "/";
	/**
	 * Parallel to themeColors and indexed by the stored theme_color value; setThemeSummary reads
	 * both arrays at the same index.
	 */
	private String[] themeNames;
	private int[] themeColors;
	
	/**
	 * One reused toast, so a new message replaces the text of the visible one instead of queueing
	 * another.
	 */
	private Toast toast;
	
	/**
	 * Null until the first remove-ads tap and null again after disposeBilling; the billing
	 * callbacks treat null as "screen torn down".
	 */
	private BillingHelper iabHelper;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    prefs.registerOnSharedPreferenceChangeListener(this);
		
		themeNames = getResources().getStringArray(R.array.theme_localized_names);
		themeColors = getResources().getIntArray(R.array.theme_primary_colors);
		
		// setTheme must run before super.onCreate so the window and every inflated view pick up
		// the chosen theme; these keys and defaults match those in ThemeSelectorActivity.
		int background = prefs.getInt("background_color", 0);
		int theme = prefs.getInt("theme_color", 10);
		setTheme(ThemeUtils.getTheme(background, theme));
		
		super.onCreate(savedInstanceState);
		
		// The findPreference calls below return null unless this XML defines each key, and the
		// following setSummary or listener calls would then fail.
		addPreferencesFromResource(R.xml.preference);
		
		initialFolderPref = findPreference("initial_folder");
		initialFolderPref.setSummary(prefs.getString("initial_folder", defaultFolder));
		initialFolderPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The summary is not changed here; it refreshes only through
				// onSharedPreferenceChanged once the stored value changes.
				ActivityLauncher.openFolderPicker(SettingsActivity.this);
				return true;
			}
		});
		
		themeColorPref = findPreference("theme_color");
		setThemeSummary(theme);
		themeColorPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				ActivityLauncher.openThemeSelector(SettingsActivity.this);
				return true;
			}
		});
		
		removeAdsPref = findPreference("remove_ads");
		removeAdsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				purchaseRemoveAds();
				return true;
			}
		});
		
		aboutPref = findPreference("about");
		aboutPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				ActivityLauncher.openAbout(SettingsActivity.this);
				return true;
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		// Unregistering matters because recreate() builds a new instance that registers its own
		// listener; without this, destroyed instances would keep receiving changes.
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		disposeBilling();
		super.onDestroy();	
	}
	
	// We're being returned from the activities or purchase flow.  See what happened.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.info(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        
		// Pass on the activity result to the helper for handling
		if (iabHelper != null) {
			// The helper returns true when the result belongs to its purchase flow; anything else
			// goes to the default handling.
			if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
				// not handled by the helper, so pass it on
				super.onActivityResult(requestCode, resultCode, data);
			}
	        else {
	            Logger.info(TAG, "onActivityResult handled by IABUtil.");
	        }
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	private void showToast(String message) {
		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		toast.setText(message);
		toast.show();	
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if (key.equals("initial_folder")) {
			// recreate() tears this instance down and runs onCreate again, which reapplies
			// setTheme with the newly stored values.
			initialFolderPref.setSummary(this.prefs.getString(key, defaultFolder));
		} else if (key.equals("theme_color")) {
			Logger.info(TAG, "KEY_THEME_COLOR Changed!");
			recreate();
		} else if (key.equals("background_color")) {
			Logger.info(TAG, "KEY_BACKGROUND_COLOR Changed!");
			recreate();
		}
	}
	
	private void setThemeSummary(int id) {
		// For example, id 2 sets the summary to themeNames[2], with the whole string, from 0 to
		// its length, drawn in themeColors[2].
		Spannable spannable = new SpannableString(themeNames[id]);
		spannable.setSpan(new ForegroundColorSpan(themeColors[id]), 0, spannable.length(), 0);
		themeColorPref.setSummary(spannable);
	}
	
	private void purchaseRemoveAds() {
		// The first tap only starts setup; setupListener calls this method again after a
		// successful setup, so the user does not need to tap a second time.
		if (iabHelper == null) {
			startBilling();
		} else {
			try {
				// The outcome arrives later: onActivityResult hands it to the helper, which then
				// reports it to purchaseListener.
				iabHelper.launchPurchaseFlow(this, "", 10001,
						purchaseListener, "");
			} catch (IllegalStateException e) {
				Logger.error(TAG, "Error launching purchase flow. IAB helper is not set up or was disposed of.");
				e.printStackTrace();
				showToast(getString(R.string.remove_ads_error));
			} catch (BillingHelper.BillingException e) {
				Logger.error(TAG, "Error launching purchase flow. Another async operation in progress.");
				e.printStackTrace();
				showToast(getString(R.string.remove_ads_error));
			}
		}
	}
	
	private void startBilling() {
		String key = BillingUtils.getPublicKey("",
				getPackageName());
		
		// Create the helper, passing it our context and the public key to verify signatures with
		Logger.info(TAG, "Creating IAB helper.");
		// A new helper is built whenever the field is null, so a purchase after disposal starts
		// setup again from scratch.
		iabHelper = new BillingHelper(this, key);
		iabHelper.enableDebugLogging(false);
		
		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		Logger.info(TAG, "Starting setup.");
		iabHelper.startSetup(setupListener);
	}
	
	// Callback for when a purchase is finished
	private BillingHelper.OnIabPurchaseFinishedListener purchaseListener = new BillingHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onPurchaseFinished(BillingResult result, Purchase purchase) {
			Logger.info(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			//if we were disposed of in the meantime, quit.
			if (iabHelper == null) return;

			// The billing result's own message is shown to the user as the toast text.
			if (result.isFailure()) {
				Logger.error(TAG, "Error purchasing: " + result);
				showToast(result.getMessage());
				return;
			}
			else {
				Logger.info(TAG, "Purchase successful.");

				if (purchase.getSku().equals("")) {
					Logger.info(TAG, "Purchase is remove ads. Congratulating user.");
				}
			}
		}
	};
	
	// Called when IAB setup is complete  
	private BillingHelper.OnIabSetupFinishedListener setupListener = new BillingHelper.OnIabSetupFinishedListener() {
		@Override
		public void onSetupFinished(BillingResult result) {
			// On failure the helper stays assigned, so the next tap skips setup and calls
			// launchPurchaseFlow directly.
			if (!result.isSuccess()) {
				Logger.error(TAG, "Problem setting up In-app Billing: " + result);
			} else {
				// Covers disposal between startSetup and this callback.
				if (iabHelper == null) return;
				
				Logger.info(TAG, "Setup successful. Removing ads.");
				
				// iabHelper is now non-null, so this second call takes the launch branch.
				purchaseRemoveAds();
			}
		}
	};
	
	private void disposeBilling() {
		Logger.info(TAG, "Destroying IAB helper.");
		// Calling this when no helper exists only logs.
		if (iabHelper != null) {
			iabHelper.dispose();
			iabHelper = null;
		}
	}
}
