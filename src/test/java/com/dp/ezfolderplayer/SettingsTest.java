/*
 * Robolectric tests of the settings screen and the theme picker, all working through the "general"
 * shared preferences. Each test seeds a value, builds an activity, then acts through a preference
 * row, a preference value or a picker row. It then checks the stored value, the colors the
 * activity theme resolves, recreation, or the started intent. The helpers resolve colorPrimary
 * from a theme, find the preference fragment, tap a preference's row and lay out the picker list
 * so its rows exist.
 */
package com.dp.ezfolderplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.dp.ezfolderplayer.free.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** C's settings screen and theme picker. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Fetched again before each test; it is the same "general" file the activities read and write.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = Host.app().getSharedPreferences("general", Context.MODE_PRIVATE);
    }

    private static int primaryColor(Activity activity) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so data holds the final color value rather than a resource
        // reference.
        activity.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, value, true);
        return value.data;
    }

    private static int color(int res) {
        return Host.app().getColor(res);
    }

    private static PreferenceFragment preferences(Activity settings) {
        return (PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(R.id.settings_fragment_container);
    }

    /** Taps the preference's row in the settings list, as the user does. */
    private static void tapRow(Activity settings, String key) {
        ListView list = preferences(settings).getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Adapter items are matched by identity against the fragment's Preference object for
            // the key.
            if (list.getAdapter().getItem(i) == preferences(settings).findPreference(key)) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError("no row for " + key);
    }

    @Test
    public void settingsOpenInTheStoredThemeAndRecreateOnABackgroundChange() {
        // With red stored, the settings screen opens with red as colorPrimary.
        prefs.edit().putString("theme_color", "red").apply();
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity first = controller.get();
        assertEquals(color(R.color.red_color_primary), primaryColor(first));

        ((ListPreference) preferences(first).findPreference("background_color")).setValue("dark");
        Host.idle(0);

        assertEquals("dark", prefs.getString("background_color", null));
        // A different instance shows the activity was rebuilt. isLightTheme resolving to 0
        // confirms the dark background, while red stays as the primary color.
        assertNotSame(first, controller.get());
        TypedValue background = new TypedValue();
        controller.get().getTheme().resolveAttribute(androidx.appcompat.R.attr.isLightTheme, background, true);
        assertEquals(0, background.data);
        assertEquals(color(R.color.red_color_primary), primaryColor(controller.get()));
    }

    @Test
    public void highlightSwitchIsStored() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        tapRow(settings, "highlight_now_playing");

        // The switch defaults to true, so one tap stores false.
        assertFalse(prefs.getBoolean("highlight_now_playing", true));
    }

    @Test
    public void themeRowShowsTheNameBehindASwatchAndOpensThePicker() {
        prefs.edit().putString("theme_color", "teal").apply();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        Spanned summary = (Spanned) preferences(settings).findPreference("theme_color").getSummary();
        // The summary is eight spaces, then the theme name. The background span starts at index 0
        // over those spaces, drawing a swatch in the theme color before the name.
        assertEquals("        Teal", summary.toString());
        BackgroundColorSpan swatch = summary.getSpans(0, summary.length(), BackgroundColorSpan.class)[0];
        assertEquals(color(R.color.teal_color_primary), swatch.getBackgroundColor());
        assertEquals(0, summary.getSpanStart(swatch));

        tapRow(settings, "theme_color");

        // Tapping the theme row starts ThemeSelectorActivity.
        Intent started = shadowOf(settings).getNextStartedActivity();
        assertEquals(ThemeSelectorActivity.class.getName(), started.getComponent().getClassName());
    }

    private static View row(ThemeSelectorActivity picker, int position) {
        RecyclerView list = picker.findViewById(R.id.recyclerView_themes);
        // Nothing lays the list out in this test setup, so it is scrolled, measured and laid out
        // at 720 by 1280 by hand. Without that, findViewHolderForAdapterPosition would find no
        // holder.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void pickerChecksTheStoredThemeAndPreviewsATappedOne() {
        prefs.edit().putString("theme_color", "indigo").apply();
        ThemeSelectorActivity picker = Robolectric.buildActivity(ThemeSelectorActivity.class).setup().get();

        RecyclerView list = picker.findViewById(R.id.recyclerView_themes);
        // With indigo stored, position 4 shows the check and position 0 does not.
        assertEquals(21, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, row(picker, 4).findViewById(R.id.imageView_check).getVisibility());
        assertEquals(View.GONE, row(picker, 0).findViewById(R.id.imageView_check).getVisibility());

        // Tapping position 8 previews teal in the title, the status bar color and the check mark.
        // The stored value stays indigo until the picker is left with back.
        row(picker, 8).performClick();

        assertEquals("Teal", picker.getSupportActionBar().getTitle());
        assertEquals(color(R.color.teal_color_primary_dark), picker.getWindow().getStatusBarColor());
        assertEquals(View.VISIBLE, row(picker, 8).findViewById(R.id.imageView_check).getVisibility());
        assertEquals("indigo", prefs.getString("theme_color", null));
    }

    @Test
    public void backSavesThePickedThemeAndSettingsComeBackInIt() {
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        ThemeSelectorActivity picker = Robolectric.buildActivity(ThemeSelectorActivity.class).setup().get();
        // Position 0 is the red theme. Back stores it, finishes the picker, and the settings
        // activity built earlier now resolves red.
        row(picker, 0).performClick();

        picker.onBackPressed();
        Host.idle(0);

        assertEquals("red", prefs.getString("theme_color", null));
        assertTrue(picker.isFinishing());
        assertEquals(color(R.color.red_color_primary), primaryColor(settings.get()));
    }

    @Test
    public void leavingThePickerAnotherWayKeepsTheOldTheme() {
        prefs.edit().putString("theme_color", "amber").apply();
        ActivityController<ThemeSelectorActivity> picker = Robolectric.buildActivity(ThemeSelectorActivity.class).setup();
        row(picker.get(), 2).performClick();

        // Destroying the picker without back leaves the previewed choice unsaved, so amber is
        // still stored.
        picker.pause().stop().destroy();

        assertEquals("amber", prefs.getString("theme_color", null));
    }
}
