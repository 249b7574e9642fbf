/*
 * Drives version A's screens on AHost's Music tree. FilesActivity is checked for listing,
 * navigation, selection, sorting, the now-playing bar, the sleep timer, search and scanner
 * broadcasts. SettingsActivity is checked with its folder and theme pickers, billing, themes and
 * the banner. Each test opens screens through AHost.start and reads them back as
 * title|subtitle|right-hand subtitle rows. At home, rows 0 and 1 are the folders Jazz and Rock,
 * and rows 2 to 13 are s01 to s12. Hooks with no public API, such as the swipe-refresh listener,
 * the list's choice mode and the snackbar dismiss, are reached through ReflectionHelpers.
 */
package com.dp.ezfolderplayer.free;

import static com.dp.ezfolderplayer.free.AHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dp.ezfolderplayer.Host;
import com.dp.ezfolderplayer.ThemeUtils;
import com.google.android.gms.ads.AdView;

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

/** Version A's screens: files, search results, settings, folder picker and theme picker. */
@RunWith(RobolectricTestRunner.class)
public class AScreensTest {
    /**
     * Gives each test a fresh root for AHost.setUp to write the Music folder into.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Bound by AHost.setUp; tests check playback on it after taps on the screens.
     */
    private MusicService service;

    @Before
    public void setUp() throws Exception {
        service = AHost.setUp(tmp.getRoot());
    }

    /**
     * Builds the path of a folder or file under Music, in the form the screens show in their path
     * text.
     */
    private static String sub(String name) {
        return new File(music, name).getPath();
    }

    @Test
    public void theHomeFolderListsFoldersWithTheirSongCountsThenSongsAndAnEmptyFolderItsText() {
        FilesActivity files = start(FilesActivity.class).get();
        assertEquals(music.getPath(), path(files));
        // There are 14 rows: the two folders and the 12 top-level songs. Jazz counts one song even
        // though j1 sits a level down in Jazz/Live.
        assertEquals(14, list(files).getCount());
        assertEquals("Jazz|1 song|", row(files, 0));
        assertEquals("Rock|2 songs|", row(files, 1));
        assertEquals("s01|Unknown artist|00:02", row(files, 2));
        assertEquals(View.GONE, files.findViewById(R.id.textview_progress).getVisibility());
        assertEquals(View.GONE, files.findViewById(R.id.textview_empty).getVisibility());

        // An existing folder with no songs gives no rows and shows the empty text.
        new File(music, "none").mkdir();
        prefs().edit().putString("initial_folder", sub("none")).commit();
        files = start(FilesActivity.class).get();
        assertEquals(0, list(files).getCount());
        assertEquals(View.VISIBLE, files.findViewById(R.id.textview_empty).getVisibility());

        prefs().edit().putString("initial_folder", sub("gone")).commit(); // a home folder that is no more
        // A home folder that doesn't exist still shows its path, with an empty list, and opening
        // it starts no playback.
        files = start(FilesActivity.class).get();
        assertEquals(sub("gone"), path(files));
        assertEquals(0, list(files).getCount());
        assertFalse(service.isPlaying());
    }

    @Test
    public void foldersOpenBackRestoresTheScrollAndLeavesAtHomeSwipeReloadsHomeReturnsExitCloses() throws Exception {
        FilesActivity files = start(FilesActivity.class).get();
        // The scroll is set before Rock is opened, so that back can be checked to restore it.
        list(files).setSelection(5);
        Host.idle(100);
        tap(files, 1);
        assertEquals(sub("Rock"), path(files));
        assertEquals("r1|Unknown artist|00:02", row(files, 0));
        // Back from a subfolder returns to its parent at scroll position 5; back at home finishes
        // the activity.
        files.onBackPressed();
        settle();
        assertEquals(music.getPath(), path(files));
        assertEquals(5, list(files).getFirstVisiblePosition());
        files.onBackPressed();
        assertTrue(files.isFinishing());

        files = start(FilesActivity.class).get();
        // Row 0 at home is Jazz, and row 0 inside Jazz is Live, so two taps reach Jazz/Live.
        tap(files, 0);
        tap(files, 0);
        assertEquals(sub("Jazz/Live"), path(files));
        // A new song is written and scanned into the media store. The swipe-refresh listener is
        // then called directly, and the reload finds two rows.
        Host.writeWav(new File(music, "Jazz/Live/j2.wav"), 2000);
        provider.scan(new File(music, "Jazz/Live"));
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(
                files.findViewById(R.id.swipe_container), "mListener").onRefresh();
        settle();
        assertEquals(2, list(files).getCount());
        shadowOf(files).clickMenuItem(R.id.menu_home);
        settle();
        assertEquals(music.getPath(), path(files));
        shadowOf(files).clickMenuItem(R.id.menu_exit);
        assertTrue(files.isFinishing());
    }

    @Test
    public void aSongPlaysItsFolderFromItAnimatedAndAFolderIconPlaysTheFolder() throws Exception {
        FilesActivity files = start(FilesActivity.class).get();
        // Row 3 is s02. Tapping it plays it with the folder's songs as the queue, so next moves to
        // s03.
        tap(files, 3);
        assertEquals("s02", service.getTitle());
        // Only the playing row's icon is animated: row 3 holds an AnimationDrawable and row 2,
        // s01, does not.
        assertTrue(((ImageView) list(files).getChildAt(3).findViewById(R.id.item_icon)).getDrawable()
                instanceof AnimationDrawable);
        assertFalse(((ImageView) list(files).getChildAt(2).findViewById(R.id.item_icon)).getDrawable()
                instanceof AnimationDrawable);
        service.next();
        assertEquals("s03", service.getTitle());

        // Clicking the icon area of the Rock row, not the row itself, plays that folder from its
        // first song r1, then r2.
        list(files).getChildAt(1).findViewById(R.id.item_icon_container).performClick();
        settle();
        assertEquals("r1", service.getTitle());
        service.next();
        assertEquals("r2", service.getTitle());
    }

    @Test
    public void aLongPressStartsTheSelectionCountingSongsSelectAllAndPlay() throws Exception {
        FilesActivity files = start(FilesActivity.class).get();
        ListView list = list(files);
        // Checking an item starts the list's choice action mode, which is read from the ListView's
        // private field.
        list.setItemChecked(1, true);
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        list.setItemChecked(2, true);
        // Rock's 2 songs plus s01 give 3. Select all counts Jazz's 1, plus Rock's 2, plus 12,
        // giving 15.
        assertEquals("3 songs", mode.getTitle().toString());
        mode.getMenu().performIdentifierAction(R.id.menu_select_all, 0);
        assertEquals("15 songs", mode.getTitle().toString());
        // Unchecking Jazz and Rock leaves the 12 songs, so play queues only titles starting with s
        // and clears the checks.
        list.setItemChecked(0, false);
        list.setItemChecked(1, false);
        mode.getMenu().performIdentifierAction(R.id.menu_play, 0);
        settle();
        assertFalse(list.isItemChecked(2));
        assertTrue(service.isPlaying());
        // Eleven next calls step through all 12 queued songs, checking each title before moving
        // on.
        for (int i = 0; i < 11; i++) {
            assertTrue(service.getTitle().startsWith("s"));
            service.next();
        }

        list.setItemChecked(1, true); // a reload ends the selection, whose checks it clears
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(
                files.findViewById(R.id.swipe_container), "mListener").onRefresh();
        settle();
        assertNull(ReflectionHelpers.getField(list, "mChoiceActionMode"));
    }

    @Test
    public void theSortTogglesBetweenFoldersByTitleAndNewestFilesWithAToastAndIsRemembered() {
        // Gives s01 to s12 rising modification times, with s12 the newest, and Jazz the oldest;
        // Rock keeps its creation time, which is later.
        for (int i = 1; i <= 12; i++) {
            new File(music, String.format("s%02d.wav", i)).setLastModified(i * 1000000L);
        }
        new File(music, "Jazz").setLastModified(1000000L);
        FilesActivity files = start(FilesActivity.class).get();
        // The first toggle sorts newest first: Rock before Jazz, then s12 at row 2 down to s01 at
        // row 13.
        shadowOf(files).clickMenuItem(R.id.menu_sort);
        assertEquals("Sorted by file date", ShadowToast.getTextOfLatestToast());
        assertEquals("Rock|2 songs|", row(files, 0));
        assertEquals("Jazz|1 song|", row(files, 1));
        assertTrue(row(files, 2).startsWith("s12|"));
        assertTrue(row(files, 13).startsWith("s01|"));
        // Playing from row 2 queues the songs in the shown order, so next after s12 gives s11.
        tap(files, 2);
        service.next();
        assertEquals("s11", service.getTitle());
        // The choice is stored as files_sort 1, and a new FilesActivity keeps it.
        assertEquals(1, prefs().getInt("files_sort", 0));
        files = start(FilesActivity.class).get();
        assertTrue(row(files, 2).startsWith("s12|"));
        // Toggling again returns to folder order, with Jazz first and s01 at row 2, so next after
        // s01 gives s02.
        shadowOf(files).clickMenuItem(R.id.menu_sort);
        assertEquals("Sorted by folder", ShadowToast.getTextOfLatestToast());
        assertTrue(row(files, 0).startsWith("Jazz|"));
        assertTrue(row(files, 2).startsWith("s01|"));
        tap(files, 2);
        service.next();
        assertEquals("s02", service.getTitle());
    }

    @Test
    public void theNowPlayingBarShowsThePlayingSongOnlyAndOpensThePlayer() {
        FilesActivity files = start(FilesActivity.class).get();
        // The now-playing bar is the action bar's custom view, hidden until a song plays.
        View bar = files.getSupportActionBar().getCustomView();
        assertEquals(View.GONE, bar.getVisibility());
        tap(files, 2);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("s01", text(bar, R.id.nowplaying_title));
        assertEquals("Unknown artist", text(bar, R.id.nowplaying_subtitle));
        // While playing, the action bar shows its custom view and not its title.
        assertEquals(androidx.appcompat.app.ActionBar.DISPLAY_SHOW_CUSTOM, files.getSupportActionBar().getDisplayOptions()
                & (androidx.appcompat.app.ActionBar.DISPLAY_SHOW_CUSTOM | androidx.appcompat.app.ActionBar.DISPLAY_SHOW_TITLE));
        bar.performClick();
        assertEquals(PlayerActivity.class.getName(),
                shadowOf(files).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theSleepTimerSnackbarCountsDownReopensTheDialogASwipeCancelsAndTheEndStops() throws Exception {
        FilesActivity files = start(FilesActivity.class).get();
        tap(files, 2);
        // Picks the timer dialog's first item. A second later the snackbar reads 14:59, so that
        // item sets 15 minutes.
        shadowOf(files).clickMenuItem(R.id.menu_timer);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        settle();
        Host.idle(1000);
        assertEquals("Sleep timer 14:59", text(files.getWindow().getDecorView(), R.id.snackbar_text));
        // Tapping the countdown text opens the timer dialog again.
        files.findViewById(R.id.snackbar_text).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.dismiss();
        // Calling dispatchDismiss on the private snackbar stands for the swipe away. The timer's
        // active count then drops to 0, and the snackbar is gone two seconds later.
        Object snackbar = ReflectionHelpers.getField(files, "snackbar");
        ReflectionHelpers.callInstanceMethod(snackbar, "dispatchDismiss", ReflectionHelpers.ClassParameter.from(int.class, 0));
        settle();
        assertEquals(0, CountdownTimer.active);
        Host.idle(2000);
        assertNull(files.findViewById(R.id.snackbar_text));

        shadowOf(files).clickMenuItem(R.id.menu_timer);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        settle();
        // Left to run its full 15 minutes, the timer removes the snackbar and stops the service,
        // whose audio id falls back to -1.
        Host.idle(15 * 60000);
        assertNull(files.findViewById(R.id.snackbar_text));
        assertEquals(-1, service.getAudioId());
    }

    @Test
    public void searchListsWhatMatchesAndAPickShowsTheFolderOrPlaysTheSongInIt() {
        ActivityController<FilesActivity> files = start(FilesActivity.class);
        // A search intent sent to FilesActivity starts SearchResultActivity. That screen is built
        // here from the started intent, since Robolectric only records activity starts.
        files.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "live"));
        SearchResultActivity search = Robolectric.buildActivity(SearchResultActivity.class,
                shadowOf(files.get()).getNextStartedActivity()).setup().get();
        settle();
        // The query "live" matches only the Jazz/Live folder; picking it finishes the search
        // screen.
        assertEquals(1, list(search).getCount());
        list(search).performItemClick(null, 0, 0);
        assertTrue(search.isFinishing());
        // Pausing and resuming FilesActivity lets it act on the pick, opening the folder without
        // playing.
        files.pause().resume();
        settle();
        assertEquals(sub("Jazz/Live"), path(files.get()));
        assertFalse(service.isPlaying());

        files.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "R2"));
        search = Robolectric.buildActivity(SearchResultActivity.class,
                shadowOf(files.get()).getNextStartedActivity()).setup().get();
        settle();
        // "R2" matches r2 regardless of case; its row shows the title and the file path.
        assertEquals("[r2, " + sub("Rock/r2.wav") + "]", Host.visibleTexts(list(search)).toString());
        list(search).performItemClick(null, 0, 0);
        files.pause().resume();
        settle();
        assertEquals(sub("Rock"), path(files.get()));
        // Picking a song opens its folder and plays it.
        assertEquals("r2", service.getTitle());

        // Playback is paused first, so the later isPlaying check tells whether the pick started
        // it.
        service.pause();
        files.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "R1"));
        search = Robolectric.buildActivity(SearchResultActivity.class,
                shadowOf(files.get()).getNextStartedActivity()).setup().get();
        settle();
        // r1 is removed from the media store after the results show, so the pick still opens Rock
        // but plays nothing.
        Host.app().getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "title=?",
                new String[] {"r1"}); // a scan drops it before it is picked
        list(search).performItemClick(null, 0, 0);
        files.pause().resume();
        settle();
        assertEquals(sub("Rock"), path(files.get()));
        assertFalse(service.isPlaying());
    }

    @Test
    public void theMediaScannerShowsProgressWhileScanningAndItsEndOrAnUnmountReloadsHome() {
        FilesActivity files = start(FilesActivity.class).get();
        // The scanner-started broadcast for the Music folder shows the progress text.
        Host.app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_STARTED, Uri.fromFile(music)));
        settle();
        assertEquals(View.VISIBLE, files.findViewById(R.id.textview_progress).getVisibility());
        // Each of the scanner-finished and unmounted broadcasts, sent after opening Rock, brings
        // the list back home and hides the progress text.
        for (String end : new String[] {Intent.ACTION_MEDIA_SCANNER_FINISHED, Intent.ACTION_MEDIA_UNMOUNTED}) {
            tap(files, 1);
            Host.app().sendBroadcast(new Intent(end, Uri.fromFile(music)));
            settle();
            assertEquals(music.getPath(), path(files));
            assertEquals(View.GONE, files.findViewById(R.id.textview_progress).getVisibility());
        }
    }

    /**
     * Clicks a preferences row with its shown view, then gives the click 100 ms to open its screen
     * or dialog.
     */
    private static void tapRow(SettingsActivity settings, int position) {
        ListView list = settings.getListView();
        list.performItemClick(list.getChildAt(position), position, position);
        Host.idle(100);
    }

    /**
     * Returns the class name of the next activity the given activity started.
     */
    private static String started(android.app.Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void settingsShowTheFolderAndThemeOpenTheirPickersAndTheAboutDialog() {
        // The stored theme index 8 is shown as Teal, coloured by a span in that theme's primary
        // colour.
        prefs().edit().putInt("theme_color", 8).commit();
        SettingsActivity settings = start(SettingsActivity.class).get();
        assertEquals(music.getPath(), settings.findPreference("initial_folder").getSummary());
        Spanned theme = (Spanned) settings.findPreference("theme_color").getSummary();
        assertEquals("Teal", theme.toString());
        assertEquals(Host.app().getColor(R.color.teal_color_primary),
                theme.getSpans(0, theme.length(), ForegroundColorSpan.class)[0].getForegroundColor());
        // Rows 0, 1 and 3 open the folder picker, the theme picker and the about dialog; row 2 is
        // exercised in the next test.
        tapRow(settings, 0);
        assertEquals(FolderSelectorActivity.class.getName(), started(settings));
        tapRow(settings, 1);
        assertEquals(ThemeSelectorActivity.class.getName(), started(settings));
        tapRow(settings, 3);
        ShadowAlertDialog about = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Folder Player v1.0", about.getTitle().toString());
        assertEquals(Host.app().getText(R.string.about_msg).toString(), about.getMessage().toString());
    }

    @Test
    public void removeAdsStartsThePurchaseThatNeverEndsAndAnotherTapToastsTheError() {
        // Billing is set up through Host.billing before the screen starts. The first tap on row 2
        // starts a purchase intent for a result; as that never returns, a second tap shows the
        // error toast.
        Host.billing();
        SettingsActivity settings = start(SettingsActivity.class).get();
        tapRow(settings, 2);
        assertEquals("com.android.vending.billing.PURCHASE",
                shadowOf(settings).getNextStartedActivityForResult().intent.getAction());
        tapRow(settings, 2);
        assertEquals(Host.app().getString(R.string.remove_ads_error), ShadowToast.getTextOfLatestToast());
    }

    private static void back(FolderSelectorActivity selector) {
        selector.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settle();
    }

    @Test
    public void theFolderPickerOffersTheBackRowsFoldersAndSongsGoesUpAndSavesTheFolder() {
        // The settings and files screens are started first, so the save can be seen to update
        // both.
        ActivityController<SettingsActivity> settings = start(SettingsActivity.class);
        FilesActivity files = start(FilesActivity.class).get();
        FolderSelectorActivity selector = start(FolderSelectorActivity.class).get();
        // The picker opens at the home folder with two back rows above it. This shifts the same
        // folder and song rows FilesActivity shows down by two.
        assertEquals("Back to root folder||", row(selector, 0));
        assertEquals("Back to parent folder||", row(selector, 1));
        assertEquals("Jazz|1 song|", row(selector, 2));
        assertEquals("s01|Unknown artist|00:02", row(selector, 4));
        // Row 4 is s01, which cannot be opened as a folder.
        tap(selector, 4);
        assertEquals("Not a folder", ShadowToast.getTextOfLatestToast());
        // Row 2 is Jazz, and inside Jazz row 2 is Live.
        tap(selector, 2);
        tap(selector, 2);
        assertEquals(sub("Jazz/Live"), path(selector));
        // The back key goes up one folder, and row 1 goes up again to Music.
        back(selector);
        assertEquals(sub("Jazz"), path(selector));
        tap(selector, 1);
        assertEquals(music.getPath(), path(selector));
        // Row 3 at Music is Rock. Saving stores it and finishes the picker, and both open screens
        // then show Rock.
        tap(selector, 3);
        selector.findViewById(R.id.button_save).performClick();
        settle();
        assertTrue(selector.isFinishing());
        assertEquals(sub("Rock"), settings.get().findPreference("initial_folder").getSummary());
        assertEquals(sub("Rock"), path(files));

        selector = start(FolderSelectorActivity.class).get();
        // Back to root goes to "/", where no back rows are offered and the back key closes the
        // picker.
        tap(selector, 0);
        assertEquals("/", path(selector));
        assertFalse(row(selector, 0).startsWith("Back"));
        back(selector);
        assertTrue(selector.isFinishing());
        selector = start(FolderSelectorActivity.class).get();
        // After going up from Rock to Music, cancel closes the picker and keeps Rock as the stored
        // folder.
        tap(selector, 1);
        selector.findViewById(R.id.button_cancel).performClick();
        assertTrue(selector.isFinishing());
        assertEquals(sub("Rock"), prefs().getString("initial_folder", null));
    }

    /**
     * Scrolls the swatch list and idles so the holder at that position is laid out, then returns
     * its item view.
     */
    private static View swatch(ThemeSelectorActivity selector, int position) {
        RecyclerView themes = selector.findViewById(R.id.recyclerView_themes);
        themes.scrollToPosition(position);
        Host.idle(0);
        return themes.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void theThemePickerMarksAndCentresTheStoredThemePreviewsSavesForTheOtherScreensOrDiscards() {
        prefs().edit().putInt("theme_color", 5).commit();
        ActivityController<FilesActivity> files = start(FilesActivity.class);
        ThemeSelectorActivity selector = start(ThemeSelectorActivity.class).get();
        // The stored theme's swatch is marked with a light grey background and scrolled so its
        // centre sits at the screen's centre.
        View stored = swatch(selector, 5);
        assertEquals(Color.LTGRAY, ((ColorDrawable) stored.getBackground()).getColor());
        int width = selector.getResources().getDisplayMetrics().widthPixels;
        assertEquals(width / 2, stored.getLeft() + stored.getWidth() / 2);
        // Tapping swatch 0 previews Red in the title and status bar, and moves the mark to that
        // swatch.
        swatch(selector, 0).performClick();
        Host.idle(100);
        assertEquals("Red", selector.getSupportActionBar().getTitle());
        assertEquals(Host.app().getColor(R.color.red_color_primary_dark), selector.getWindow().getStatusBarColor());
        assertEquals(Color.LTGRAY, ((ColorDrawable) swatch(selector, 0).getBackground()).getColor());
        ((SwitchCompat) selector.findViewById(R.id.switch_theme_background)).setChecked(true);
        // Checking the background switch previews the light background on the container.
        assertEquals(Host.app().getColor(R.color.light_background),
                ((ColorDrawable) selector.findViewById(R.id.ll_container).getBackground()).getColor());
        FilesActivity before = files.get();
        // Saving stores theme 0 and background 1. The open FilesActivity is recreated as a new
        // instance that still shows home.
        selector.findViewById(R.id.button_theme_save).performClick();
        Host.idle(0);
        settle();
        assertEquals(0, prefs().getInt("theme_color", 10));
        assertEquals(1, prefs().getInt("background_color", 0));
        assertNotSame(before, files.get());
        assertEquals(music.getPath(), path(files.get()));

        selector = start(ThemeSelectorActivity.class).get();
        // Picking swatch 3 and then going back discards the choice, leaving theme 0 stored.
        swatch(selector, 3).performClick();
        selector.onBackPressed();
        assertTrue(selector.isFinishing());
        assertEquals(0, prefs().getInt("theme_color", 10));
    }

    @Test
    public void theIntThemesAreCsThemesWithTheActionBarByBackgroundAndIndex() {
        // For both backgrounds and each index in the colour array, ThemeUtils.getTheme must give
        // that primary colour and an action bar, and a light theme only for background 1.
        int[] colors = Host.app().getResources().getIntArray(R.array.theme_primary_colors);
        int[] attrs = {androidx.appcompat.R.attr.colorPrimary, androidx.appcompat.R.attr.windowActionBar,
                androidx.appcompat.R.attr.isLightTheme};
        for (int background = 0; background < 2; background++) {
            for (int index = 0; index < colors.length; index++) {
                android.content.res.TypedArray theme = new android.view.ContextThemeWrapper(Host.app(),
                        ThemeUtils.getTheme(background, index)).obtainStyledAttributes(attrs);
                assertEquals(colors[index], theme.getColor(0, 0));
                assertTrue(theme.getBoolean(1, false));
                assertEquals(background == 1, theme.getBoolean(2, false));
                // Recycling returns the TypedArray, so the next pass can obtain a fresh one.
                theme.recycle();
            }
        }
    }

    /**
     * The banner is taken to be the main layout's last child, and it counts only when it is a
     * visible AdView.
     */
    private static View ad(FilesActivity files) {
        ViewGroup main = files.findViewById(R.id.mainLayout);
        View last = main.getChildAt(main.getChildCount() - 1);
        return last instanceof AdView && last.getVisibility() == View.VISIBLE ? last : null;
    }

    @Test
    public void anUnpaidUserSeesTheBannerOnceTheInventoryAnswersAndAnOwnerDoesNot() {
        // With no billing set up the banner stays hidden, and once Host.billing answers it shows.
        // With an owned entry added, the banner is left out.
        assertNull(ad(start(FilesActivity.class).get()));
        Host.billing();
        assertNotNull(ad(start(FilesActivity.class).get()));
        Host.billing().owned.add("");
        assertNull(ad(start(FilesActivity.class).get()));
    }
}
