/*
 * Drives the app's screens on the BHost music folder. NewFilesActivity is checked for browsing,
 * back navigation, refresh, playing songs and folders, multi-select, the bottom player sheet, the
 * drawer with its sleep timer, and the banner ad. NewSearchableActivity is checked for queries and
 * for opening a song's folder while playing it. NewSettingsActivity is checked for its summaries,
 * pickers, theme change and remove-ads purchase, and NewFolderSelectorActivity for browsing and
 * saving. Each step taps or calls a listener, settles, then checks list rows, text views or the
 * session through BHost. Preferences and media store rows are changed mid-test to see the screens
 * react.
 */
package com.dp.ezfolderplayer.free;

import static com.dp.ezfolderplayer.free.BHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.audiofx.AudioEffect;
import android.provider.MediaStore;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dp.ezfolderplayer.AboutDialogFragment;
import com.dp.ezfolderplayer.Host;
import com.dp.ezfolderplayer.ThemeSelectorActivity;
import com.google.android.gms.ads.AdView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** B's screens: files (browsing, playing, selection, bottom player, drawer, ads), search, settings, folder selector. */
@RunWith(RobolectricTestRunner.class)
public class NewScreensTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private NewMusicService service;

    @Before
    public void setUp() throws Exception {
        service = BHost.setUp(tmp.getRoot());
    }

    @Test
    public void filesListTheInitialFolderOpenFoldersReloadAndGoBackUpToIt() throws Exception {
        NewFilesActivity files = start(NewFilesActivity.class);
        assertEquals(music.getPath(), path(files));
        // Folders are listed first: row 0 is A, with its two songs as the subtitle.
        assertEquals("A", title(files, 0));
        assertEquals("2 songs", text(row(files, 0), R.id.textView_subtitle));
        RecyclerView list = files.findViewById(R.id.recyclerView);
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        // B is scrolled to the top, so after coming back the first visible position can be checked
        // against 1.
        layout.scrollToPositionWithOffset(1, 0);
        Host.idle(0);
        tap(list.findViewHolderForAdapterPosition(1).itemView);
        assertEquals(new File(music, "B").getPath(), path(files));

        // A new song appears only after a scan and a refresh. The refresh listener is taken from
        // the swipe layout's private mListener field and called the way a pull would call it.
        Host.writeWav(new File(music, "B/b1.wav"), 100);
        provider.scan(new File(music, "B"));
        SwipeRefreshLayout swipe = files.findViewById(R.id.swipe_container);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        settle();
        // Folder C is listed before song b1.
        assertEquals("C", title(files, 0));
        assertEquals("b1", title(files, 1));

        files.onBackPressed();
        settle();
        assertEquals(music.getPath(), path(files));
        // Going back restores the scroll: B was at the top, so position 1 is still the first
        // visible row.
        assertEquals(1, layout.findFirstVisibleItemPosition());
        files.onBackPressed();
        // At the initial folder, back finishes the screen instead of going up.
        assertTrue(files.isFinishing());

        // The initial folder is set to A while an intent opens B. B lies outside A, so back keeps
        // walking up to / before it leaves.
        prefs("general").edit().putString("initial_folder", new File(music, "A").getPath()).commit();
        MediaItem b = new MediaItem(new MediaDescriptionCompat.Builder().setMediaId(new File(music, "B").getPath())
                .build(), MediaItem.FLAG_BROWSABLE);
        files = Robolectric.buildActivity(NewFilesActivity.class, new Intent(Intent.ACTION_VIEW).putExtra("item", b))
                .setup().get();
        settle();
        while (!path(files).equals("/")) { // up from B, outside the initial folder, to the root: back leaves
            files.onBackPressed();
            settle();
        }
        files.onBackPressed();
        assertTrue(files.isFinishing());
    }

    @Test
    public void aFolderWithoutSongsShowsTheEmptyText() {
        // The initial folder does not exist, so the list is empty and the progress view is hidden.
        prefs("general").edit().putString("initial_folder", new File(music, "none").getPath()).commit();
        NewFilesActivity files = start(NewFilesActivity.class);
        assertEquals(View.VISIBLE, files.findViewById(R.id.textView_empty).getVisibility());
        assertEquals(View.GONE, files.findViewById(R.id.ll_progress).getVisibility());
    }

    @Test
    public void aSongPlaysWithItsFolderQueuedMarkedAndAFolderIconPlaysTheFolder() throws Exception {
        NewFilesActivity files = start(NewFilesActivity.class);
        View sheet = files.findViewById(R.id.bottom_sheet_container);
        assertEquals(View.GONE, sheet.getVisibility());
        // Rows are A, B, s01, s02, s03, s04, so row 4 is s03. next then moves to s04, and row 5
        // shows the playing icon.
        tap(row(files, 4));
        next(service);
        assertEquals("s04", playing(service));
        assertEquals(View.VISIBLE, sheet.getVisibility());
        assertEquals(R.drawable.ic_list_playing, image(row(files, 5), R.id.imageView_icon));

        // Tapping A's icon instead of its row plays the whole folder: a1, and next gives a2.
        tap(row(files, 0).findViewById(R.id.imageView_icon));
        next(service);
        assertEquals("a2", playing(service));
    }

    private static String selection(NewFilesActivity files) {
        View bar = files.findViewById(R.id.multi_select_container);
        // Returns the multi-select bar's count text, or none while the bar is hidden.
        return bar.getVisibility() == View.VISIBLE ? text(bar, R.id.multi_select_desc) : "none";
    }

    @Test
    public void aLongPressSelectsCountingSongsAndPlaysTheSelectionOrSelectsAll() throws Exception {
        NewFilesActivity files = start(NewFilesActivity.class);
        // Long-pressing folder A selects it and counts its two songs. Adding s01 makes three, and
        // s01's row shows a check.
        assertTrue(row(files, 0).performLongClick());
        assertEquals("2 songs", selection(files));
        tap(row(files, 2));
        assertEquals("3 songs", selection(files));
        assertEquals(R.drawable.ic_list_check, image(row(files, 2), R.id.imageView_icon));
        tap(files.findViewById(R.id.multi_select_play));
        assertEquals("none", selection(files));
        // The selection plays as the queue a1, a2, s01, so two nexts reach s01.
        next(service);
        next(service);
        assertEquals("s01", playing(service));

        row(files, 3).performLongClick();
        tap(files.findViewById(R.id.multi_select_all));
        // Select all counts songs inside folders: 2 in A, 1 in B/C and the 12 top-level songs make
        // 15.
        assertEquals("15 songs", selection(files));
        tap(row(files, 1)); // B: its listing ends the selection
        SwipeRefreshLayout swipe = files.findViewById(R.id.swipe_container);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        settle();
        assertEquals("none", selection(files));
    }

    @Test
    public void deselectingSubtractsItsSongsAndTheLastOneEndsTheSelection() {
        NewFilesActivity files = start(NewFilesActivity.class);
        // Selecting A (2) and B (1) gives 3. Deselecting A leaves 1 song, and deselecting B, the
        // last item, leaves none.
        row(files, 0).performLongClick();
        tap(row(files, 1));
        tap(row(files, 0));
        assertEquals("1 song", selection(files));
        tap(row(files, 1));
        assertEquals("none", selection(files));
    }

    private static void addEqualizer() {
        // Registers an activity that answers the audio-effect panel intent, so the screens find an
        // equalizer.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "fx";
        info.activityInfo.name = "fx.Panel";
        shadowOf(Host.app().getPackageManager()).addResolveInfoForIntent(
                new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL), info);
    }

    @Test
    public void theBottomPlayerShowsAndControlsTheTrackExpandsAndGoesToItsFolder() throws Exception {
        addEqualizer();
        NewFilesActivity files = start(NewFilesActivity.class);
        // Plays folder A, so the sheet shows a1.
        tap(row(files, 0).findViewById(R.id.imageView_icon));
        View sheet = files.findViewById(R.id.bottom_sheet_container);
        assertEquals("a1", text(sheet, R.id.textView_title));
        assertEquals("Unknown artist", text(sheet, R.id.textView_subtitle));
        Host.touch(sheet.findViewById(R.id.textView_title));
        settle();
        assertEquals("a1", playing(service));
        tap(sheet.findViewById(R.id.button_play_pause));
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state(service));
        tap(sheet.findViewById(R.id.button_play_pause));
        tap(sheet.findViewById(R.id.button_next));
        assertEquals("a2", text(sheet, R.id.textView_title));
        tap(sheet.findViewById(R.id.button_prev));
        assertEquals("a1", playing(service));

        // The toggle expands the sheet. Host.idle(1000) gives the sheet time to reach its new
        // state before it is read.
        tap(sheet.findViewById(R.id.button_toggle));
        Host.idle(1000);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(sheet).getState());
        tap(sheet.findViewById(R.id.button_equalizer));
        // The equalizer is started with the session's audio session as an extra.
        assertTrue(shadowOf(files).getNextStartedActivity().hasExtra(AudioEffect.EXTRA_AUDIO_SESSION));
        // The folder button collapses the sheet and lists the playing song's folder A.
        tap(sheet.findViewById(R.id.button_folder));
        Host.idle(1000);
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, BottomSheetBehavior.from(sheet).getState());
        assertEquals(new File(music, "A").getPath(), path(files));
    }

    private static Menu drawer(NewFilesActivity files) {
        return ((NavigationView) files.findViewById(R.id.navigationView)).getMenu();
    }

    private static void pick(NewFilesActivity files, int item) {
        // Opens the drawer without animation, fires the menu item as a tap would, then closes it.
        DrawerLayout layout = files.findViewById(R.id.drawerLayout);
        layout.openDrawer(GravityCompat.START, false);
        drawer(files).performIdentifierAction(item, 0);
        layout.closeDrawer(GravityCompat.START, false); // the host draws no frames to animate the closing
        settle();
    }

    @Test
    public void theDrawerShowsTheEqualizerOnlyIfThereIsOneAndOpensTheOtherScreens() {
        NewFilesActivity files = start(NewFilesActivity.class);
        // With no equalizer installed, both its drawer item and the sheet's button are hidden.
        assertFalse(drawer(files).findItem(R.id.drawer_equalizer).isVisible());
        assertEquals(View.GONE, files.findViewById(R.id.button_equalizer).getVisibility());
        // Entering A first gives the initial-folder item something to return from.
        tap(row(files, 0));
        pick(files, R.id.drawer_initial_folder);
        assertEquals(music.getPath(), path(files));
        pick(files, R.id.drawer_settings);
        assertEquals(NewSettingsActivity.class.getName(), started(files));
        pick(files, R.id.drawer_about);
        assertTrue(files.getSupportFragmentManager().findFragmentByTag("AboutDialog") instanceof AboutDialogFragment);
        pick(files, R.id.drawer_exit);
        assertTrue(files.isFinishing());
        addEqualizer();
        // Only a screen started after the equalizer is added shows the item.
        assertTrue(drawer(start(NewFilesActivity.class)).findItem(R.id.drawer_equalizer).isVisible());
    }

    private String timer(NewFilesActivity files, int choice, int minutes) {
        // A negative choice presses Cancel, and any other value picks that list item. The drawer
        // title is read one second later, then the clock runs the given minutes and that earlier
        // title is returned.
        pick(files, R.id.drawer_timer);
        if (choice < 0) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        } else {
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
        }
        Host.idle(1000);
        String title = drawer(files).findItem(R.id.drawer_timer).getTitle().toString();
        Host.idle(minutes * 60000L);
        settle();
        return title;
    }

    @Test
    public void theSleepTimerCountsDownInTheDrawerAndStopsPlaybackAtTheEnd() throws Exception {
        NewFilesActivity files = start(NewFilesActivity.class);
        tap(row(files, 2));
        controller(service).getTransportControls().setRepeatMode(PlaybackStateCompat.REPEAT_MODE_ONE);
        // One second into choice 0 the title reads 14:59. After 15 minutes the title is plain
        // again and playback has stopped, even with repeat one set.
        assertEquals("Sleep timer (14:59)", timer(files, 0, 15));
        assertEquals("Sleep timer", drawer(files).findItem(R.id.drawer_timer).getTitle().toString());
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state(service));
        tap(row(files, 2));
        // A timer is set, then the dialog is reopened and cancelled. The title shows no countdown
        // and playback continues 16 minutes later, so cancelling removed the timer.
        timer(files, 0, 0);
        assertEquals("Sleep timer", timer(files, -1, 16));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state(service));
    }

    private static View ad(NewFilesActivity files) {
        // The banner is the first child of mainLayout. Null means it is absent or hidden.
        View first = ((ViewGroup) files.findViewById(R.id.mainLayout)).getChildAt(0);
        return first instanceof AdView && first.getVisibility() == View.VISIBLE ? first : null;
    }

    @Test
    public void anUnpaidUserSeesTheBannerAndAnOwnerDoesNot() {
        // With no purchase recorded the banner shows. Once an ownership is added, a new screen
        // shows none.
        Host.billing();
        assertNotNull(ad(start(NewFilesActivity.class)));
        Host.billing().owned.add("");
        assertNull(ad(start(NewFilesActivity.class)));
    }

    private static int rows(NewSearchableActivity search) {
        return ((RecyclerView) search.findViewById(R.id.recyclerView)).getAdapter().getItemCount();
    }

    @Test
    public void searchListsFoldersAndSongsAndOpensTheSongsFolderPlayingIt() throws Exception {
        // A files screen is set up and stopped, so the search result can later be delivered to it
        // as a new intent.
        ActivityController<NewFilesActivity> files = Robolectric.buildActivity(NewFilesActivity.class).setup();
        settle();
        files.pause().stop();
        NewSearchableActivity search = start(NewSearchableActivity.class);
        SearchView field = (SearchView) ((Toolbar) search.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.menu_search).getActionView();
        field.setQuery("a", false);
        settle();
        // A, a1 and a2 match a, with the folder first.
        assertEquals(3, rows(search));
        assertEquals("A", title(search, 0));
        // Retitling s07 in the media store lets a title search find it.
        ContentValues tags = new ContentValues();
        tags.put(MediaStore.Audio.Media.TITLE, "Blue Night");
        Host.app().getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, tags, "title=?",
                new String[] {"s07"});
        field.setQuery("night", false);
        settle();
        assertEquals(1, rows(search));
        assertEquals("Blue Night", title(search, 0));
        field.setQuery("", false);
        settle();
        // An empty query lists nothing rather than everything.
        assertEquals(0, rows(search));

        field.setQuery("a2", false);
        settle();
        // Picking a2 finishes search, opens folder A and plays a2.
        tap(row(search, 0));
        assertTrue(search.isFinishing());
        files.newIntent(shadowOf(search).getNextStartedActivity()).start().resume();
        settle();
        assertEquals(new File(music, "A").getPath(), path(files.get()));
        assertEquals("a2", playing(service));

        controller(service).getTransportControls().pause();
        files.pause().stop();
        search = start(NewSearchableActivity.class);
        field = (SearchView) ((Toolbar) search.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.menu_search).getActionView();
        field.setQuery("a1", false);
        settle();
        Host.app().getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "title=?",
                new String[] {"a1"}); // a scan drops it before it is picked
        tap(row(search, 0));
        files = Robolectric.buildActivity(NewFilesActivity.class, shadowOf(search).getNextStartedActivity()).setup();
        settle();
        assertEquals(new File(music, "A").getPath(), path(files.get()));
        // A song removed from the store is not played. Its folder still opens, and the session
        // stays paused.
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state(service));

        search = start(NewSearchableActivity.class);
        ((Toolbar) search.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search).collapseActionView();
        assertTrue(search.isFinishing());
    }

    private static void tapRow(NewSettingsActivity settings, int position) {
        ListView list = settings.getListView();
        // Clicks a preference row by position, then idles so any started activity is queued.
        list.performItemClick(list.getChildAt(position), position, position);
        Host.idle(100);
    }

    @Test
    public void settingsShowTheFolderAndThemeOpenTheirPickersAndComeBackInANewTheme() {
        prefs("general").edit().putString("theme_color", "teal").commit();
        ActivityController<NewSettingsActivity> controller = Robolectric.buildActivity(NewSettingsActivity.class).setup();
        NewSettingsActivity settings = controller.get();
        assertEquals(music.getPath(), settings.findPreference("initial_folder").getSummary());
        Spanned theme = (Spanned) settings.findPreference("theme_color").getSummary();
        // The theme summary is leading spaces followed by the name, with a background span in the
        // theme's primary colour.
        assertEquals("        Teal", theme.toString());
        assertEquals(Host.app().getColor(R.color.teal_color_primary),
                theme.getSpans(0, theme.length(), BackgroundColorSpan.class)[0].getBackgroundColor());
        // Row 0 is the initial folder, row 1 the theme and row 2 remove ads.
        tapRow(settings, 0);
        assertEquals(NewFolderSelectorActivity.class.getName(), started(settings));
        tapRow(settings, 1);
        assertEquals(ThemeSelectorActivity.class.getName(), started(settings));

        // Changing the theme preference recreates the screen. The controller then holds a new
        // activity whose summary reads Red.
        prefs("general").edit().putString("theme_color", "red").commit();
        Host.idle(0);
        assertNotSame(settings, controller.get());
        assertEquals("        Red", controller.get().findPreference("theme_color").getSummary().toString());
    }

    @Test
    public void removeAdsStartsAPurchaseAnotherTapToastsAnErrorAndLeavingItToastsWhyAndStaysUnpaid() {
        Host.billing();
        NewSettingsActivity settings = Robolectric.buildActivity(NewSettingsActivity.class).setup().get();
        // The first tap starts the purchase for a result. A second tap before any result toasts
        // the error.
        tapRow(settings, 2);
        Intent purchase = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals("com.android.vending.billing.PURCHASE", purchase.getAction());
        tapRow(settings, 2);
        assertEquals(Host.app().getString(R.string.remove_ads_error), ShadowToast.getTextOfLatestToast());
        // A cancelled result toasts why, keeps the screen open, and a files screen still shows the
        // banner.
        shadowOf(settings).receiveResult(purchase, Activity.RESULT_CANCELED, null);
        assertEquals("Purchase not completed.", ShadowToast.getTextOfLatestToast());
        assertFalse(settings.isFinishing());
        assertNotNull(ad(start(NewFilesActivity.class)));
    }

    @Test
    public void theFolderSelectorBrowsesFromTheRootAndSavesTheShownFolder() {
        NewFolderSelectorActivity selector = start(NewFolderSelectorActivity.class);
        assertEquals("/", path(selector));
        // Starts at /. Tapping row 0 repeatedly descends through first folders until the music
        // folder is reached.
        while (!path(selector).equals(music.getPath())) {
            tap(row(selector, 0));
        }
        // Row 2 is s01, a file, so it is refused with a toast. Row 0 enters A, and back returns to
        // the music folder.
        tap(row(selector, 2));
        assertEquals(Host.app().getString(R.string.not_folder), ShadowToast.getTextOfLatestToast());
        tap(row(selector, 0));
        selector.onBackPressed();
        settle();
        assertEquals(music.getPath(), path(selector));
        // The root menu item jumps straight to /, where back leaves.
        selector.onOptionsItemSelected(((Toolbar) selector.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_root));
        settle();
        assertEquals("/", path(selector));
        selector.onBackPressed();
        assertTrue(selector.isFinishing());

        selector = start(NewFolderSelectorActivity.class);
        // Cancel finishes without saving. Save after entering row 0 under / stores that folder,
        // which is the music path's first segment.
        tap(selector.findViewById(R.id.button_cancel));
        assertTrue(selector.isFinishing());
        selector = start(NewFolderSelectorActivity.class);
        tap(row(selector, 0));
        tap(selector.findViewById(R.id.button_save));
        assertTrue(selector.isFinishing());
        assertEquals("/" + music.getPath().split("/")[1], prefs("general").getString("initial_folder", null));
    }
}
