/*
 * Drives the main screen's search and navigation drawer. Each test launches MainActivity on a
 * fresh folder, then opens a drawer item or the search screen and checks dialogs, started
 * activities, toasts, the banner or playback. Search runs as a separate SearchActivity started for
 * a result; pick replays the whole round trip: it pauses the main screen, submits a query, taps a
 * row and returns the result before resuming. Time-driven behavior such as the sleep timer is
 * checked by advancing the main looper through Host.idle.
 */
package com.dp.ezfolderplayer;

import static com.dp.ezfolderplayer.MainActivityTest.controller;
import static com.dp.ezfolderplayer.MainActivityTest.drawer;
import static com.dp.ezfolderplayer.MainActivityTest.launch;
import static com.dp.ezfolderplayer.MainActivityTest.path;
import static com.dp.ezfolderplayer.MainActivityTest.playing;
import static com.dp.ezfolderplayer.MainActivityTest.root;
import static com.dp.ezfolderplayer.MainActivityTest.row;
import static com.dp.ezfolderplayer.MainActivityTest.rows;
import static com.dp.ezfolderplayer.MainActivityTest.service;
import static com.dp.ezfolderplayer.MainActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.audiofx.AudioEffect;
import android.provider.MediaStore;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.dp.ezfolderplayer.free.R;
import com.google.android.gms.ads.AdView;
import com.google.android.material.navigation.NavigationView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/** C's search screen and drawer: timer, equalizer, about, ads, remove ads, settings. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class DrawerAndSearchTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The launched main screen, set by each test; openSearch and pick read it.
     */
    private MainActivity main;
    /**
     * The search screen opened by the latest openSearch call.
     */
    private SearchActivity search;

    /** Opens the search from the options menu, as the main screen is left for it. */
    private SearchView openSearch() {
        shadowOf(main).clickMenuItem(R.id.menu_search);
        // Pauses the main activity as leaving it for the search screen would, so pick must resume
        // it.
        controller.pause();
        // Builds the search screen from the intent the main screen started for a result, running
        // create, start and resume; idle then runs its posted work.
        search = Robolectric.buildActivity(SearchActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        Host.idle(0);
        return (SearchView) searchItem().getActionView();
    }

    private MenuItem searchItem() {
        return search.<Toolbar>findViewById(R.id.toolbar).getMenu().findItem(R.id.menu_search);
    }

    /**
     * Submits query, drops the songs titled dropped from the MediaStore (as a scan does meanwhile),
     * taps the row titled pick and hands the result back to the main screen.
     */
    private void pick(String query, String pick, String... dropped) {
        // Passing true submits the query at once; idle lets the results reach the list.
        openSearch().setQuery(query, true);
        Host.idle(0);
        // Deleting after the list is shown leaves rows for songs the store no longer holds, as a
        // scan between search and pick would.
        for (String title : dropped) {
            Host.app().getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "title=?",
                    new String[] {title});
        }
        row(search, pick).performClick();
        assertTrue(search.isFinishing());
        // Returns the search screen's result intent to the main screen with RESULT_OK, as
        // onActivityResult would receive it.
        shadowOf(main).receiveResult(new Intent(main, SearchActivity.class), Activity.RESULT_OK,
                shadowOf(search).getResultIntent());
        controller.resume();
        Host.idle(0);
    }

    private String drawerTitle(int id) {
        // The timer item's title carries the countdown while a timer runs.
        return main.<NavigationView>findViewById(R.id.navigationView).getMenu().findItem(id).getTitle().toString();
    }

    @Test
    public void searchOpensExpandedListsMatchesUnderHeadersAndClosesWhenCollapsed() throws Exception {
        main = launch(tmp);
        SearchView field = openSearch();
        assertTrue(searchItem().isActionViewExpanded());
        assertEquals("Search folders and songs", field.getQueryHint().toString());
        // The empty view shows before any query.
        assertEquals(View.VISIBLE, search.findViewById(R.id.textView_empty).getVisibility());

        field.setQuery("A", true);
        // The progress view shows from submit until the looper delivers the search's result.
        assertEquals(View.VISIBLE, search.findViewById(R.id.ll_progress).getVisibility());
        Host.idle(0);
        assertEquals(View.GONE, search.findViewById(R.id.ll_progress).getVisibility());
        // Matching ignores case: "A" finds folders A and Many and songs a1 and a2. Folders come
        // with their song counts under a Folders header, then songs under Songs.
        assertEquals(Arrays.asList("Folders", "A", "3 songs", "Many", "30 songs", "Songs", "a1", "a2"), rows(search));

        field.setQuery("zz", true);
        Host.idle(0);
        assertEquals(View.VISIBLE, search.findViewById(R.id.textView_empty).getVisibility());
        searchItem().collapseActionView();
        // Collapsing the search field ends the search screen.
        assertTrue(search.isFinishing());
    }

    @Test
    public void aPickedFolderIsListedAndAPickedSongListedInItsFolderAndPlayedFromThere() throws Exception {
        main = launch(tmp);
        pick("many", "Many");
        // A picked folder becomes the main screen's listed path.
        assertEquals(new File(root, "Many").getPath(), path(main));

        pick("a2", "a2");
        assertEquals(new File(root, "A").getPath(), path(main));
        assertEquals("a2", playing());
        // Previous reaches a1, so the picked song plays within its folder's songs.
        service.previous();
        assertEquals("a1", playing());

        service.pause();
        // a1 is removed from the store before its row is tapped: the folder is still shown without
        // a1, and playback stays paused.
        pick("a1", "a1", "a1");
        assertEquals(new File(root, "A").getPath(), path(main));
        assertEquals(Arrays.asList("Folders", "Sub", "1 song", "Songs", "a2"), rows(main));
        assertFalse(service.isPlaying());
    }

    @Test
    public void sleepTimerCountsDownInTheDrawerAndStopsPlaybackAtTheEndUnlessCancelled() throws Exception {
        main = launch(tmp);
        tap(main, "t1");
        // Turns repeat on so playback lasts past the 3-second tracks that Host's media info gives.
        service.cycleRepeat();
        drawer(main, R.id.drawer_timer);
        // The first timer choice; 61 s later the title shows 13:59, which fits 15 minutes: 900 s
        // minus 61 s leaves 839 s.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Host.idle(61000);
        assertEquals("Sleep timer (13:59)", drawerTitle(R.id.drawer_timer));
        drawer(main, R.id.drawer_timer);
        // The negative button cancels the running timer, and the title loses its countdown.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle(0);
        assertEquals("Sleep timer", drawerTitle(R.id.drawer_timer));

        drawer(main, R.id.drawer_timer);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Running the full 15 minutes ends the timer, resets the title and stops playback, so
        // nothing is playing.
        Host.idle(15 * 60000);
        assertEquals("Sleep timer", drawerTitle(R.id.drawer_timer));
        assertNull(playing());
    }

    @Test
    public void equalizerShowsOnlyWithASystemPanelAndOpensItForTheSession() throws Exception {
        ResolveInfo panel = new ResolveInfo();
        panel.activityInfo = new ActivityInfo();
        panel.activityInfo.packageName = "eq";
        panel.activityInfo.name = "eq.Panel";
        Intent open = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
        // Registers an activity for the system equalizer panel intent so the app finds one.
        shadowOf(Host.app().getPackageManager()).addResolveInfoForIntent(open, panel);
        main = launch(tmp);
        tap(main, "t1");

        drawer(main, R.id.drawer_equalizer);
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(open.getAction(), started.getAction());
        // The panel receives the service's audio session id; -1 would mean the extra was missing.
        assertEquals(service.getAudioSessionId(), started.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, -1));
        main.findViewById(R.id.button_equalizer).performClick();
        assertEquals(open.getAction(), shadowOf(main).getNextStartedActivityForResult().intent.getAction());

        shadowOf(Host.app().getPackageManager()).removeResolveInfosForIntent(open, "eq");
        // After the panel is removed, the recreated screen hides the drawer item, so the check
        // runs when the screen is built.
        controller.recreate();
        main = controller.get();
        assertFalse(main.<NavigationView>findViewById(R.id.navigationView).getMenu()
                .findItem(R.id.drawer_equalizer).isVisible());
    }

    @Test
    public void aboutShowsNameVersionLinksAndMoreApps() throws Exception {
        main = launch(tmp);
        drawer(main, R.id.drawer_about);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Folder Player v1.0", shadowOf(about).getTitle().toString());
        TextView message = about.findViewById(android.R.id.message);
        // Links in the message are clickable.
        assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);
        assertEquals("OK", about.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The negative button opens a view intent for other apps.
        about.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle(0);
        assertEquals(Intent.ACTION_VIEW, shadowOf(Host.app()).getNextStartedActivity().getAction());
    }

    @Test
    public void anUnpaidUserSeesTheBannerOnTopUntilTheScreenIsDestroyed() throws Exception {
        main = launch(tmp);
        LinearLayout content = main.findViewById(R.id.mainLayout);
        // The banner is the first child of the main layout; destroying the screen removes it.
        assertTrue(content.getChildAt(0) instanceof AdView);
        controller.pause().stop().destroy();
        assertFalse(content.getChildAt(0) instanceof AdView);
    }

    @Test
    public void removeAdsNeedsBillingStartsAPurchaseThatEndsUnpaidAndKnowsAPaidUser() throws Exception {
        main = launch(tmp);
        // A screen that is only created and shown, never resumed, cannot start a purchase and
        // shows the purchase flow error.
        MainActivity early = Robolectric.buildActivity(MainActivity.class).create().visible().get();
        drawer(early, R.id.drawer_remove_ads);
        assertEquals(main.getString(R.string.purchase_flow_error), ShadowToast.getTextOfLatestToast());

        drawer(main, R.id.drawer_remove_ads);
        AlertDialog flow = ShadowAlertDialog.getLatestAlertDialog();
        // The purchase flow dialog is titled with the SKU; dismissing it ends the purchase with
        // the banner still there.
        assertEquals("sku_remove_ads", shadowOf(flow).getTitle().toString());
        flow.dismiss();
        Host.idle(0);
        LinearLayout content = main.findViewById(R.id.mainLayout);
        assertTrue(content.getChildAt(0) instanceof AdView);

        // Adds an owned purchase whose productId is the remove-ads SKU.
        BillingClient.OWNED.add(new Purchase("{\"productId\":\"sku_remove_ads\"}", ""));
        // Pausing and resuming makes the screen check ownership again, which removes the banner
        // and makes remove ads answer already purchased.
        controller.pause().resume();
        assertFalse(content.getChildAt(0) instanceof AdView);
        drawer(main, R.id.drawer_remove_ads);
        assertEquals(main.getString(R.string.item_already_purchased), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsOpenFromTheDrawerAndTheirChangesReachTheMainScreen() throws Exception {
        main = launch(tmp);
        drawer(main, R.id.drawer_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        tap(main, "t1");
        assertTrue(row(main, "t1").isSelected());

        // Changes to the "general" preferences reach the open screen once the looper runs; turning
        // highlighting off deselects the playing row.
        Host.app().getSharedPreferences("general", 0).edit().putBoolean("highlight_now_playing", false).apply();
        Host.idle(0);
        assertFalse(row(main, "t1").isSelected());
        Host.app().getSharedPreferences("general", 0).edit().putString("background_color", "dark").apply();
        Host.idle(0);
        // A dark background recreates the activity, whose theme then reports isLightTheme as 0.
        assertNotSame(main, controller.get());
        TypedValue light = new TypedValue();
        controller.get().getTheme().resolveAttribute(androidx.appcompat.R.attr.isLightTheme, light, true);
        assertEquals(0, light.data);
    }
}
