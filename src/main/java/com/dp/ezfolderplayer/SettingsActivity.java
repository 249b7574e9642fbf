/*
 * Shows the settings screen built from the pref_general resource, whose values are stored in the
 * "general" preferences. The activity applies the saved background and theme styles, then hosts a
 * fragment whose theme entry shows the current theme's name with a color swatch as its summary.
 * Tapping that entry opens ThemeSelectorActivity. While alive, the activity listens to the same
 * preferences and recreates itself when background_color or theme_color changes, so the new style
 * and summary appear.
 */
package com.dp.ezfolderplayer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dp.ezfolderplayer.free.R;

public class SettingsActivity extends AppCompatActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = Logger.makeTag(
            SettingsActivity.class.getSimpleName());

    private SharedPreferences prefs;

    private String[] localizedNames;
    private int[] primaryColors;

    private String backgroundColor;
    private String themeColor;
    private int themeIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.info(TAG, "onCreate");

        prefs = getSharedPreferences("general", MODE_PRIVATE);
        // Registered here and unregistered in onDestroy, so the listener lives exactly as long as
        // this activity instance.
        prefs.registerOnSharedPreferenceChangeListener(this);

        localizedNames = ThemeUtils.getLocalizedNames(this);
        primaryColors = ThemeUtils.getPrimaryColors(this);

        backgroundColor = prefs.getString("background_color",
                "light");
        themeColor = prefs.getString("theme_color",
                "deep_blue_grey");
        // The position in THEMES picks the entry at the same position in the name and color
        // resource arrays; indexOfTheme returns -1 for a name not in that list.
        themeIndex = ThemeUtils.indexOfTheme(themeColor);
        setTheme(ThemeUtils.getThemeStyle(backgroundColor, themeColor));

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        // replace keeps a single fragment in the container, and the summary values travel as
        // fragment arguments.
        getFragmentManager().beginTransaction()
                .replace(R.id.settings_fragment_container,
                        ThemeColorPreferenceFragment.newInstance(
                                localizedNames[themeIndex],
                                primaryColors[themeIndex]))
                .commit();
    }

    @Override
    protected void onDestroy() {
        prefs.unregisterOnSharedPreferenceChangeListener(this);

        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(
            SharedPreferences sharedPreferences, String key) {
        // Other keys are ignored. Either theme key calls recreate, which runs onCreate again and
        // re-reads both preferences.
        if ("background_color".equals(key)) {
            Logger.info(TAG, "KEY_BACKGROUND_COLOR Changed!");
            recreate();
        } else if ("theme_color".equals(key)) {
            Logger.info(TAG, "KEY_THEME_COLOR Changed!");
            recreate();
        }
    }

    public static class ThemeColorPreferenceFragment extends PreferenceFragment {
        private Preference themePreference;

        private void openThemeSelector() {
            Intent intent = new Intent(getActivity(),
                    ThemeSelectorActivity.class);
            startActivity(intent);
        }

        /**
         * Values go into the arguments Bundle because the framework re-creates fragments through
         * the no-argument constructor and restores their arguments.
         */
        public static ThemeColorPreferenceFragment newInstance(
                String colorName, int primaryColor) {
            ThemeColorPreferenceFragment fragment =
                    new ThemeColorPreferenceFragment();
            Bundle args = new Bundle();
            args.putString("theme_color_name", colorName);
            args.putInt("theme_primary_color", primaryColor);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * The eight leading spaces make room for a swatch: the background span colors the first
         * six, which leaves two blank spaces before the name.
         */
        private void applySummary(String colorName, int primaryColor) {
            Spannable spannable = new SpannableString(
                    "        " + colorName);
            spannable.setSpan(
                    new BackgroundColorSpan(primaryColor), 0, 6, 0);
            themePreference.setSummary(spannable);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            PreferenceManager preferenceManager = getPreferenceManager();
            // The preference manager is pointed at the same private "general" file before
            // inflating, so entries from pref_general read and write the values the activities
            // use.
            preferenceManager.setSharedPreferencesName("general");
            preferenceManager.setSharedPreferencesMode(MODE_PRIVATE);
            addPreferencesFromResource(R.xml.pref_general);

            String colorName = getArguments().getString(
                    "theme_color_name");
            int primaryColor = getArguments().getInt(
                    "theme_primary_color");
            // The click listener returns true to mark the click handled, and it opens the selector
            // screen.
            themePreference = findPreference("theme_color");
            applySummary(colorName, primaryColor);
            themePreference.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            openThemeSelector();
                            return true;
                        }
                    });
        }
    }
}
