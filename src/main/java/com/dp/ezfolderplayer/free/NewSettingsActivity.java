/*
 * Shows the settings screen backed by the "general" preferences. It registers itself as a change
 * listener and recreates itself whenever initial_folder, theme_color or background_color changes,
 * which rebuilds the theme and the summaries. Clicking the folder or theme entries opens the
 * selector activities. Clicking remove-ads the first time creates the billing helper and starts
 * setup; a successful setup launches the purchase, whose result comes back through
 * onActivityResult to the helper and then purchaseListener. onDestroy unregisters the listener and
 * disposes the helper.
 */
package com.dp.ezfolderplayer.free;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.widget.Toast;

import com.dp.ezfolderplayer.ThemeSelectorActivity;
import com.dp.ezfolderplayer.ThemeUtils;
import com.dp.ezfolderplayer.free.commerce.billing.BillingHelper;
import com.dp.ezfolderplayer.free.commerce.billing.BillingResult;
import com.dp.ezfolderplayer.free.commerce.billing.Purchase;

public class NewSettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	private static final String TAG = AppLog.createTag("NewSettingsActivity");

	private SharedPreferences prefs;

	private Preference initialFolderPref;

	private Preference themeColorPref;
	/**
	 * themeNames and themeColors are parallel arrays indexed by ThemeUtils.indexOfTheme of the
	 * stored theme key.
	 */
	private String[] themeNames;
	private int[] themeColors;

	private Preference removeAdsPref;

	// The helper object
	private BillingHelper billingHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		AppLog.debug(TAG, "onCreate");

		prefs = getSharedPreferences("general", Context.MODE_PRIVATE);
        // Unregistered in onDestroy; until then any change to the three watched keys recreates
        // this activity.
        prefs.registerOnSharedPreferenceChangeListener(this);

		themeNames = getResources().getStringArray(R.array.theme_localized_names);
		themeColors = getResources().getIntArray(R.array.theme_primary_colors);

        String backgroundColor = prefs.getString("background_color", "dark");
        String themeColor = prefs.getString("theme_color", "deep_blue_grey");
        int themeIndex = ThemeUtils.indexOfTheme(themeColor);
        // The theme must be applied before super.onCreate so the preference views inflate with it.
        setTheme(ThemeUtils.getThemeStyle(backgroundColor, themeColor));

		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.new_preference);

        initialFolderPref = findPreference("initial_folder");
		// The summary shows the stored folder, or AppDefaults.INITIAL_FOLDER if none is stored.
		initialFolderPref.setSummary(prefs.getString("initial_folder", AppDefaults.INITIAL_FOLDER));
		initialFolderPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference p) {
                openFolderSelector();
                return true;
            }
        });

		themeColorPref = findPreference("theme_color");
        applyThemeSummary(themeIndex);
		themeColorPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference p) {
                openThemeSelector();
                return true;
            }
        });

		removeAdsPref = findPreference("remove_ads");
		removeAdsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference p) {
                startRemoveAdsPurchase();
                return true;
            }
        });
	}

	@Override
	protected void onDestroy() {
		AppLog.debug(TAG, "onDestroy");
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		disposeBilling();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		AppLog.debug(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		if (billingHelper == null) return;

		// Pass on the activity result to the helper for handling
		if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
			// Not handled by the helper
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			AppLog.debug(TAG, "onActivityResult handled by IABUtil.");
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (key.equals("initial_folder")) {
			AppLog.debug(TAG, "KEY_INITIAL_FOLDER Changed!");
			recreate();
		} else if (key.equals("theme_color")) {
			AppLog.debug(TAG, "KEY_THEME_COLOR Changed!");
			recreate();
		} else if (key.equals("background_color")) {
			AppLog.debug(TAG, "KEY_BACKGROUND_COLOR Changed!");
			recreate();
		}
	}

	private void applyThemeSummary(int themeIndex) {
        // The name is prefixed with eight spaces, and the span colours characters 0 to 6 with the
        // theme's primary colour. This draws a six-space swatch, then two plain spaces, then the
        // localized theme name.
        Spannable summary = new SpannableString("        " + themeNames[themeIndex]);
        BackgroundColorSpan span = new BackgroundColorSpan(themeColors[themeIndex]);
        summary.setSpan(span, 0, 6, 0);
        themeColorPref.setSummary(summary);
    }

	private void openFolderSelector() {
		startActivity(new Intent(this, NewFolderSelectorActivity.class));
	}

	private void openThemeSelector() {
		startActivity(new Intent(this, ThemeSelectorActivity.class));
	}

	private void startRemoveAdsPurchase() {
		// The first click only creates the helper. setupListener calls back into this method after
		// a successful setup, and the now non-null helper launches the purchase, so a single tap
		// both sets up and buys. Both launch failures show the same error toast.
		if (billingHelper == null) {
			initBilling();
		} else {
			try {
				// 10001 is the request code the purchase flow's result carries back into
				// onActivityResult, where handleActivityResult claims it.
				billingHelper.launchPurchaseFlow(this, "", 10001, purchaseListener, "");
			} catch (IllegalStateException e) {
				AppLog.error(TAG, "Error launching purchase flow. IAB helper is not set up or was disposed of.");
				e.printStackTrace();
				ToastUtils.show(this, R.string.remove_ads_error, Toast.LENGTH_SHORT);
			} catch (BillingHelper.BillingException e) {
				AppLog.error(TAG, "Error launching purchase flow. Another async operation in progress.");
				e.printStackTrace();
				ToastUtils.show(this, R.string.remove_ads_error, Toast.LENGTH_SHORT);
			}
		}
	}

	private void initBilling() {
		String publicKey = BillingUtils.getPublicKey("", getPackageName());

		// Create the helper, passing it our context and the public key
		AppLog.debug(TAG, "Creating IAB helper.");
		billingHelper = new BillingHelper(this, publicKey);

		// Debug logging stays off
		billingHelper.enableDebugLogging(false);

		// Start setup; setupListener handles the result
		AppLog.debug(TAG, "Starting setup.");
		billingHelper.startSetup(setupListener);
	}

	private void disposeBilling() {
		AppLog.debug(TAG, "Destroying IAB helper.");
		// Nulling the field is what setupListener and purchaseListener check to detect disposal.
		if (billingHelper != null) {
			billingHelper.dispose();
			billingHelper = null;
		}
	}

	// Listener that's called when setup of the billing helper finishes
	private BillingHelper.OnIabSetupFinishedListener setupListener
			= new BillingHelper.OnIabSetupFinishedListener() {
		@Override
		public void onSetupFinished(BillingResult result) {
			if (!result.isSuccess()) {
				AppLog.error(TAG, "Problem setting up In-app Billing: " + result);
			} else {
				// Have we been disposed of in the meantime? If so, quit.
				if (billingHelper == null) return;

				AppLog.debug(TAG, "Setup successful. Removing ads.");
				// With the helper now set, this call skips initBilling and launches the purchase
				// flow.
				startRemoveAdsPurchase();
			}
		}
	};

	// Listener that's called when we finish a purchase
	private BillingHelper.OnIabPurchaseFinishedListener purchaseListener
			= new BillingHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onPurchaseFinished(BillingResult result, Purchase purchase) {
			AppLog.debug(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			// if we were disposed of in the meantime, quit.
			if (billingHelper == null) return;

			// The failure message from the billing result is shown directly to the user.
			if (result.isFailure()) {
				AppLog.error(TAG, "Error purchasing: " + result);
				Toast.makeText(NewSettingsActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
				return;
			}
			AppLog.debug(TAG, "Purchase successful.");

			if (purchase.getSku().equals("")) {
				AppLog.debug(TAG, "Purchase is remove ads. Congratulating user.");
			}
		}
	};
}
