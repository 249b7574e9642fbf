/*
 * Robolectric tests drive the folder-browsing screen the way a user would, with taps, long
 * presses, back presses, menu items, drawer items and media keys, then check the path text, the
 * list rows, the sheets and the bound MusicService. Each test calls launch first. launch writes a
 * fixed music tree under a temporary folder, indexes it into the media store, binds the service,
 * stores the root as the initial folder and starts the activity. The static fields carry that
 * state to the helpers. Every helper that acts also idles the main looper, so posted loading and
 * playback work has run before the asserts.
 */
package com.dp.ezfolderplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.billingclient.api.BillingClient;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.dp.ezfolderplayer.free.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.navigation.NavigationView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import standin.MediaStoreProvider;

/** C's main screen on the MediaStore stand-in and the real MusicService. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class MainActivityTest {
    /**
     * JUnit creates and deletes this directory around each test, so each launch writes its tree
     * into an empty folder.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Assigned by launch and read by the helpers below, so launch must run before any of them in a
     * test.
     */
    static File root;
    static MediaStoreProvider store;
    static MusicService service;
    static ActivityController<MainActivity> controller;

    /** Music root/{A/{a1,a2,Sub/s1}, B/b1, Many/d10..d39/x, t1, t2}, the initial folder; shown. */
    static MainActivity launch(TemporaryFolder tmp) throws IOException {
        root = tmp.newFolder("music");
        // A's count covers three songs because Sub/s1 lies below A, which is why the listing shows
        // "A, 3 songs" and A's play icon plays three tracks.
        for (String path : new String[] {"A/a1", "A/a2", "A/Sub/s1", "B/b1", "t1", "t2"}) {
            Host.writeWav(new File(root, path + ".wav"), 100);
        }
        // Thirty one-song folders, d10 to d39, make the Many listing long enough to scroll, which
        // the scroll-position tests need. The names have two digits, so text order matches number
        // order.
        for (int i = 10; i < 40; i++) {
            Host.writeWav(new File(root, "Many/d" + i + "/x.wav"), 100);
        }
        // The store is built from the files on disk, so it must come after every write above.
        store = Host.mediaStore(root);
        // Emptied so that no earlier test's entries in BillingClient.OWNED are present when the
        // activity starts.
        BillingClient.OWNED.clear();
        // The returned instance is the one that playing() and the isPlaying() asserts query.
        service = Host.bind(MusicService.class, null);
        // Stored before setup so the activity's first listing is root. The reset test later checks
        // that this key becomes "/".
        Host.app().getSharedPreferences("general", 0).edit().putString("initial_folder", root.getPath()).apply();
        // setup runs create, start and resume. idle(0) then runs the posted folder load, so rows
        // are present when launch returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        Host.idle(0);
        return controller.get();
    }

    static List<String> rows(Activity screen) {
        // Returns the visible texts in on-screen order: section headers, then each folder's title
        // followed by its song count, then song titles.
        return Host.visibleTexts(screen.findViewById(R.id.recyclerView));
    }

    /** The shown row whose title is title. */
    static View row(Activity screen, String title) {
        // Only attached children are searched, so a row must be laid out on screen to be found. A
        // missing title fails the test with that title in the message.
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows with no title view, such as ones without textView_title, are skipped rather
            // than failing.
            TextView text = list.getChildAt(i).findViewById(R.id.textView_title);
            if (text != null && text.getText().toString().equals(title)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    static void tap(MainActivity main, String title) {
        row(main, title).performClick();
        // The click may post a folder load or a playback change. Idling here lets callers assert
        // straight after tap.
        Host.idle(0);
    }

    static String path(MainActivity main) {
        return main.<TextView>findViewById(R.id.textView_path).getText().toString();
    }

    static LinearLayoutManager list(MainActivity main) {
        return (LinearLayoutManager) main.<RecyclerView>findViewById(R.id.recyclerView).getLayoutManager();
    }

    static String playing() {
        // Returns null with no current track; the media-stop case below relies on this and expects
        // "null paused".
        return service.getCurrentTrack() == null ? null : service.getCurrentTrack().title;
    }

    /** Picks a drawer item the way the user does: opens the drawer, taps, the drawer closes. */
    static void drawer(MainActivity main, int itemId) {
        // Opens and closes without animation, so the menu action runs while the drawer is fully
        // open and the close finishes at once.
        main.<DrawerLayout>findViewById(R.id.drawerLayout).openDrawer(GravityCompat.START, false);
        main.<NavigationView>findViewById(R.id.navigationView).getMenu().performIdentifierAction(itemId, 0);
        endDrawerAnimation(main);
    }

    /** Ends the drawer's closing slide, which Robolectric does not draw. */
    static void endDrawerAnimation(MainActivity main) {
        // Passing false for animate jumps straight to the closed state.
        main.<DrawerLayout>findViewById(R.id.drawerLayout).closeDrawer(GravityCompat.START, false);
        Host.idle(0);
    }

    @Test
    public void launchListsTheInitialFolderInSectionsAfterTheProgressView() throws IOException {
        MainActivity main = launch(tmp);

        assertEquals(root.getPath(), path(main));
        assertEquals(Arrays.asList("Folders", "A", "3 songs", "B", "1 song", "Many", "30 songs", "Songs", "t1", "t2"),
                rows(main));
        // The progress view is checked before idling, while the reload is still queued, and
        // checked again after the load has run.
        shadowOf(main).clickMenuItem(R.id.menu_initial_folder);
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_progress).getVisibility());
        Host.idle(0);
        assertEquals(View.GONE, main.findViewById(R.id.ll_progress).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.textView_empty).getVisibility());
    }

    @Test
    public void tapOpensAFolderAndBackClosesTheDrawerThenMultiSelectThenGoesUpThenLeaves() throws IOException {
        MainActivity main = launch(tmp);
        tap(main, "A");
        assertEquals(new File(root, "A").getPath(), path(main));
        assertEquals(Arrays.asList("Folders", "Sub", "1 song", "Songs", "a1", "a2"), rows(main));

        DrawerLayout drawer = main.findViewById(R.id.drawerLayout);
        drawer.openDrawer(GravityCompat.START, false);
        // The long press starts multi-select while the drawer is still open, so the back presses
        // that follow must unwind the drawer first, then multi-select, then the folder, then the
        // screen.
        row(main, "a1").performLongClick();
        main.onBackPressed();
        endDrawerAnimation(main);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals(View.VISIBLE, main.findViewById(R.id.multi_select_container).getVisibility());
        main.onBackPressed();
        assertEquals(View.GONE, main.findViewById(R.id.multi_select_container).getVisibility());
        assertEquals(new File(root, "A").getPath(), path(main));
        // Going up posts a reload of the parent, so the path changes only after idling.
        main.onBackPressed();
        Host.idle(0);
        assertEquals(root.getPath(), path(main));
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void swipeDownReloadsAndAnEmptyFolderShowsTheEmptyText() throws Exception {
        MainActivity main = launch(tmp);
        // Removes every audio row, so the refresh that follows lists nothing.
        store.delete(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null);
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipe_container);
        // The refresh listener is read from SwipeRefreshLayout's private field and called
        // directly, as a swipe gesture would call it. The test depends on that field's name.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);

        // Turns the spinner on as a swipe would, so the later assert shows that the activity
        // itself turns it off.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        Host.idle(0);

        assertFalse(swipe.isRefreshing());
        assertEquals(Arrays.asList(), rows(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.textView_empty).getVisibility());
    }

    @Test
    public void tappingASongQueuesTheFolderSongsFromItHighlightsItAndShowsTheSheet() throws IOException {
        MainActivity main = launch(tmp);
        // t2 is the last of the root's two songs, so next() after it lands on t1.
        tap(main, "t2");

        assertEquals("t2", playing());
        assertTrue(row(main, "t2").isSelected());
        assertFalse(row(main, "t1").isSelected());
        assertEquals(View.VISIBLE, main.findViewById(R.id.bottom_sheet_container).getVisibility());
        service.next();
        assertEquals("t1", playing());
    }

    @Test
    public void aFolderPlayIconPlaysEverySongUnderIt() throws IOException {
        MainActivity main = launch(tmp);
        // Trace: s1 plays first, which shows Sub's song comes before A's own a1 and a2. Each 3000
        // ms idle advances one track, and after the third track nothing is playing.
        row(main, "A").findViewById(R.id.imageButton_play).performClick();

        assertEquals("s1", playing());
        Host.idle(3000);
        assertEquals("a1", playing());
        Host.idle(3000);
        assertEquals("a2", playing());
        Host.idle(3000);
        assertFalse(service.isPlaying());
    }

    @Test
    public void multiSelectCountsSongsSelectsAllOrNoneAndPlaysTheSelectionInOrder() throws IOException {
        MainActivity main = launch(tmp);
        TextView count = main.findViewById(R.id.multi_select_desc);
        // Counts: the long press on A selects its 3 songs. Tapping t1 adds 1, giving 4. Tapping A
        // again drops its 3, leaving 1.
        row(main, "A").performLongClick();
        assertEquals("3 songs", count.getText().toString());
        tap(main, "t1");
        assertEquals("4 songs", count.getText().toString());
        assertTrue(row(main, "t1").isActivated());
        tap(main, "A");
        assertEquals("1 song", count.getText().toString());
        assertFalse(row(main, "A").isActivated());

        // Select all gives 3 (A) + 1 (B) + 30 (Many) + 2 (t1, t2) = 36. A second press clears the
        // selection and hides the bar.
        main.findViewById(R.id.multi_select_all).performClick();
        assertEquals("36 songs", count.getText().toString());
        main.findViewById(R.id.multi_select_all).performClick();
        Host.idle(0);
        assertEquals(View.GONE, main.findViewById(R.id.multi_select_container).getVisibility());
        assertFalse(row(main, "t1").isActivated());

        // t2 is selected before B, yet b1 plays first and t2 second, so playback follows list
        // order, not tap order.
        row(main, "t2").performLongClick();
        tap(main, "B");
        main.findViewById(R.id.multi_select_play).performClick();
        assertEquals("b1", playing());
        service.next();
        assertEquals("t2", playing());
        assertEquals(View.GONE, main.findViewById(R.id.multi_select_container).getVisibility());

        Host.idle(1000);
        row(main, "t2").performLongClick();
        // Reloading through the menu while t2 is selected shows that any new listing hides the
        // multi-select bar.
        shadowOf(main).clickMenuItem(R.id.menu_initial_folder); // another listing ends the selection
        Host.idle(0);
        assertEquals(View.GONE, main.findViewById(R.id.multi_select_container).getVisibility());
    }

    @Test
    public void optionsMenuSetsTheInitialFolderWhereBackLeavesAndResetsItToRoot() throws IOException {
        MainActivity main = launch(tmp);
        tap(main, "B");
        // Makes B the initial folder. After a song in B is tapped, back finishes the activity
        // instead of going up to root.
        shadowOf(main).clickMenuItem(R.id.menu_set_initial_folder);
        assertEquals(main.getString(R.string.set_initial_folder_success), ShadowToast.getTextOfLatestToast());
        tap(main, "b1");
        main.onBackPressed();
        assertTrue(main.isFinishing());

        // Reset stores "/" as the initial folder and lists it straight away, so both the path text
        // and the preference read "/".
        shadowOf(main).clickMenuItem(R.id.menu_reset_initial_folder);
        Host.idle(0);
        assertEquals(main.getString(R.string.reset_initial_folder_success), ShadowToast.getTextOfLatestToast());
        assertEquals("/", path(main));
        assertEquals("/", Host.app().getSharedPreferences("general", 0).getString("initial_folder", null));
    }

    @Test
    public void playerSheetShowsTheSongAndControlsPlaybackCollapsedAndExpanded() throws Exception {
        Method tearDown = Glide.class.getDeclaredMethod("tearDown"); // its jobs outlive an earlier test's looper
        tearDown.setAccessible(true);
        tearDown.invoke(null);
        MainActivity main = launch(tmp);
        tap(main, "t1");
        View sheet = main.findViewById(R.id.bottom_sheet_container);
        // Tapping a song shows the sheet collapsed, with the mini player showing the title and
        // "Unknown artist".
        BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(sheet);
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, behavior.getState());
        assertEquals(Arrays.asList("t1", "Unknown artist"), Host.visibleTexts(sheet.findViewById(R.id.mini_player)));
        sheet.findViewById(R.id.mini_play_pause).performClick();
        assertFalse(service.isPlaying());

        sheet.findViewById(R.id.mini_player).performClick();
        // The expand runs through sheet callbacks and layout, so the 1000 ms idle lets it settle
        // before the state check.
        Host.idle(1000);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, behavior.getState());
        ImageView blurred = sheet.findViewById(R.id.imageView_art_blurred);
        // Polls at most 500 times, 20 ms each, so about 10 seconds, until Glide posts the blurred
        // art.
        for (int wait = 0; wait < 500 && blurred.getDrawable() == null; wait++) {
            Thread.sleep(20); // Glide decodes on its own threads (the first time, loading its classes)
            Host.idle(0);
        }
        assertTrue(blurred.getDrawable() instanceof GlideBitmapDrawable);
        sheet.findViewById(R.id.button_play_pause).performClick();
        Host.idle(1000);
        assertTrue(service.isPlaying());
        // The total " / 00:03" matches the 3000 ms per track seen in the folder-play test.
        assertTrue(((TextView) sheet.findViewById(R.id.textView_position)).getText().toString().endsWith(" / 00:03"));
        sheet.findViewById(R.id.button_next).performClick();
        assertEquals("t2", playing());
        sheet.findViewById(R.id.button_previous).performClick();
        assertEquals("t1", playing());
        // Back with the sheet expanded collapses it and leaves the screen open.
        main.onBackPressed();
        Host.idle(1000);
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, behavior.getState());

        tap(main, "B");
        sheet.findViewById(R.id.mini_player).performClick();
        Host.idle(1000);
        // The current song is still t1, so the folder button collapses the sheet and browses from
        // B back to t1's folder, the root.
        sheet.findViewById(R.id.button_folder).performClick();
        Host.idle(1000);
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, behavior.getState());
        assertEquals(root.getPath(), path(main));
    }

    static KeyEvent key(int code) {
        // Carries only the action and the key code, with no press time, so all key timing in the
        // tests comes from idling the looper.
        return new KeyEvent(KeyEvent.ACTION_DOWN, code);
    }

    @Test
    public void mediaKeysToggleAfter300msSkipOnADoublePressAndActAtOnceOtherwise() throws IOException {
        MainActivity main = launch(tmp);
        tap(main, "t1");
        // A single hook press acts only after 300 ms: the track still plays at 200 ms and is
        // paused at 400 ms.
        main.onKeyDown(KeyEvent.KEYCODE_HEADSETHOOK, key(KeyEvent.KEYCODE_HEADSETHOOK));
        Host.idle(200);
        assertTrue(service.isPlaying());
        Host.idle(200);
        assertFalse(service.isPlaying());

        main.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        Host.idle(100);
        // A second press 100 ms after the first skips at once to t2, and no toggle follows, so t2
        // is still playing at 500 ms.
        main.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertEquals("t2", playing());
        Host.idle(500);
        assertTrue(service.isPlaying());

        int[] codes = {KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_NEXT,
                KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_STOP};
        // Each key acts at once. Next from t2 wraps to t1, previous from t1 wraps back to t2, and
        // stop clears the track.
        String[] after = {"t2 paused", "t2 playing", "t1 playing", "t2 playing", "null paused"};
        for (int i = 0; i < codes.length; i++) {
            main.onKeyDown(codes[i], key(codes[i]));
            assertEquals(after[i], playing() + (service.isPlaying() ? " playing" : " paused"));
        }
    }

    @Test
    public void pressesFurtherThan300msApartToggleEach() throws IOException {
        MainActivity main = launch(tmp);
        tap(main, "t1");
        // Presses 400 ms apart fall outside the 300 ms window, so each one toggles on its own: the
        // first pauses, the second resumes, and the track stays t1.
        for (boolean playing : new boolean[] {false, true}) {
            main.onKeyDown(KeyEvent.KEYCODE_HEADSETHOOK, key(KeyEvent.KEYCODE_HEADSETHOOK));
            Host.idle(400);
            assertEquals(playing, service.isPlaying());
            assertEquals("t1", playing());
        }
    }

    @Test
    public void recreationBringsBackTheFolderAndScrollPosition() throws IOException {
        MainActivity main = launch(tmp);
        tap(main, "Many");
        list(main).scrollToPositionWithOffset(10, 0);
        Host.idle(0);

        // recreate() destroys the activity and builds a new one from its saved state, so later
        // reads must go through controller.get().
        controller.recreate();
        Host.idle(0);

        assertEquals(new File(root, "Many").getPath(), path(controller.get()));
        assertEquals(10, list(controller.get()).findFirstVisibleItemPosition());
    }

    @Test
    public void backRestoresWhereTheParentWasScrolledAndAFolderBrowsedAnewStartsAtTheTop() throws IOException {
        MainActivity main = launch(tmp);
        tap(main, "Many");
        list(main).scrollToPositionWithOffset(10, 0);
        Host.idle(0);
        // Opening d25 and going back restores the parent's first visible row, 10. Going up to root
        // and opening Many again starts it at 0.
        tap(main, "d25");
        main.onBackPressed();
        Host.idle(0);
        assertEquals(10, list(main).findFirstVisibleItemPosition());

        main.onBackPressed();
        Host.idle(0);
        tap(main, "Many");
        assertEquals(0, list(main).findFirstVisibleItemPosition());
    }

    @Test
    public void browsingKeepsApartFoldersThatShareAPrefix() throws IOException {
        MainActivity main = launch(tmp);
        // Adds folders whose names begin with "A", then rescans and reloads the listing.
        Host.writeWav(new File(root, "AB/ab.wav"), 100);
        Host.writeWav(new File(root, "A_/u.wav"), 100);
        store.scan(root);
        shadowOf(main).clickMenuItem(R.id.menu_initial_folder);
        Host.idle(0);
        // A keeps 3 songs, so the files in AB and A_ are not counted under A, and A_ lists only
        // its own song.
        assertEquals(Arrays.asList("Folders", "A", "3 songs", "A_", "1 song", "AB", "1 song"),
                rows(main).subList(0, 7));

        tap(main, "A_");
        assertEquals(Arrays.asList("Songs", "u"), rows(main));
    }

    @Test
    public void playbackRunsInTheForegroundWithANotificationAndOutlivesExit() throws IOException {
        MainActivity main = launch(tmp);
        tap(main, "t1");
        // The service's last foreground notification carries the track title and artist, and
        // tapping it opens MainActivity.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("t1", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Unknown artist", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // The service was started as well as bound, which lets playback continue when the drawer's
        // exit item finishes and destroys the activity.
        assertEquals(MusicService.class.getName(),
                shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());

        drawer(main, R.id.drawer_exit);
        assertTrue(main.isFinishing());
        controller.pause().stop().destroy();
        assertTrue(service.isPlaying());
    }
}
