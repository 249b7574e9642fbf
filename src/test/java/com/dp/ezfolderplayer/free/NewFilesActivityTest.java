package com.dp.ezfolderplayer.free;

import static com.dp.ezfolderplayer.free.BHost.music;
import static com.dp.ezfolderplayer.free.BHost.playing;
import static com.dp.ezfolderplayer.free.BHost.row;
import static com.dp.ezfolderplayer.free.BHost.start;
import static com.dp.ezfolderplayer.free.BHost.tap;
import static com.dp.ezfolderplayer.free.BHost.text;
import static com.dp.ezfolderplayer.free.BHost.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.audiofx.AudioEffect;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dp.ezfolderplayer.AboutDialogFragment;
import com.dp.ezfolderplayer.Host;
import com.google.android.gms.ads.AdView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** B's files screen: browsing, playing, multi-selection and the bottom player. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.Session.class, Host.Controller.class, Host.Transport.class})
public class NewFilesActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private NewMusicService service;

    @Before
    public void setUp() throws Exception {
        service = BHost.setUp(tmp.getRoot());
    }

    private static String path(NewFilesActivity files) {
        return text(files.getWindow().getDecorView(), R.id.textView_path);
    }

    @Test
    public void listsTheInitialFolderOpensFoldersReloadsAndGoesBackUpToIt() throws Exception {
        NewFilesActivity files = start(NewFilesActivity.class);
        assertEquals(music.getPath(), path(files));
        assertEquals("A", title(files, 0));
        assertEquals("2 songs", text(row(files, 0), R.id.textView_subtitle));
        assertEquals("s01", title(files, 2));

        RecyclerView list = files.findViewById(R.id.recyclerView);
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        layout.scrollToPositionWithOffset(1, 0);
        Host.idle(0);
        tap(list.findViewHolderForAdapterPosition(1).itemView);
        assertEquals(new File(music, "B").getPath(), path(files));
        assertEquals("C", title(files, 0));

        Host.writeWav(new File(music, "B/b1.wav"), 100);
        BHost.provider.scan(new File(music, "B"));
        SwipeRefreshLayout swipe = files.findViewById(R.id.swipe_container);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        BHost.settle();
        assertEquals("b1", title(files, 1));

        files.onBackPressed();
        BHost.settle();
        assertEquals(music.getPath(), path(files));
        assertEquals(1, layout.findFirstVisibleItemPosition());
        files.onBackPressed();
        assertTrue(files.isFinishing());
    }

    @Test
    public void anEmptyFolderShowsTheEmptyText() {
        BHost.prefs("general").edit().putString("initial_folder", new File(music, "none").getPath()).commit();
        NewFilesActivity files = start(NewFilesActivity.class);
        assertEquals(View.VISIBLE, files.findViewById(R.id.textView_empty).getVisibility());
        assertEquals(View.GONE, files.findViewById(R.id.ll_progress).getVisibility());
    }

    private static int icon(NewFilesActivity files, int position) {
        return shadowOf(((ImageView) row(files, position).findViewById(R.id.imageView_icon)).getDrawable())
                .getCreatedFromResId();
    }

    @Test
    public void aSongPlaysWithItsFolderQueuedAndAFolderIconPlaysTheFolder() throws Exception {
        NewFilesActivity files = start(NewFilesActivity.class);
        View sheet = files.findViewById(R.id.bottom_sheet_container);
        assertEquals(View.GONE, sheet.getVisibility());

        tap(row(files, 4));
        assertEquals("s03", playing(service));
        BHost.controller(service).getTransportControls().skipToNext();
        BHost.settle();
        assertEquals("s04", playing(service));
        assertEquals(View.VISIBLE, sheet.getVisibility());
        assertEquals(R.drawable.ic_list_playing, icon(files, 5));
        assertEquals(R.drawable.ic_list_song, icon(files, 4));

        tap(row(files, 0).findViewById(R.id.imageView_icon));
        assertEquals("a1", playing(service));
        BHost.controller(service).getTransportControls().skipToNext();
        BHost.settle();
        assertEquals("a2", playing(service));
    }

    private static String selection(NewFilesActivity files) {
        View bar = files.findViewById(R.id.multi_select_container);
        return bar.getVisibility() == View.VISIBLE ? text(bar, R.id.multi_select_desc) : "none";
    }

    @Test
    public void longPressSelectsCountingSongsAndPlaysTheSelectionOrAll() throws Exception {
        NewFilesActivity files = start(NewFilesActivity.class);
        assertTrue(row(files, 0).performLongClick());
        assertEquals("2 songs", selection(files));
        tap(row(files, 2));
        assertEquals("3 songs", selection(files));
        assertEquals(R.drawable.ic_list_check, icon(files, 2));

        tap(files.findViewById(R.id.multi_select_play));
        assertEquals("none", selection(files));
        assertEquals("a1", playing(service));
        BHost.controller(service).getTransportControls().skipToNext();
        BHost.settle();
        BHost.controller(service).getTransportControls().skipToNext();
        BHost.settle();
        assertEquals("s01", playing(service));

        row(files, 3).performLongClick();
        tap(files.findViewById(R.id.multi_select_all));
        assertEquals("15 songs", selection(files));
    }

    @Test
    public void deselectingSubtractsItsSongsAndTheLastOneEndsTheSelection() {
        NewFilesActivity files = start(NewFilesActivity.class);
        row(files, 0).performLongClick();
        tap(row(files, 1));
        tap(row(files, 0));
        assertEquals("1 song", selection(files));
        tap(row(files, 1));
        assertEquals("none", selection(files));
    }

    private static void addEqualizer() {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "fx";
        info.activityInfo.name = "fx.Panel";
        shadowOf(Host.app().getPackageManager()).addResolveInfoForIntent(
                new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL), info);
    }

    @Test
    public void bottomPlayerShowsTheTrackControlsItExpandsAndGoesToItsFolder() throws Exception {
        addEqualizer();
        NewFilesActivity files = start(NewFilesActivity.class);
        tap(row(files, 0).findViewById(R.id.imageView_icon));
        View sheet = files.findViewById(R.id.bottom_sheet_container);
        assertEquals("a1", text(sheet, R.id.textView_title));
        assertEquals("Unknown artist", text(sheet, R.id.textView_subtitle));

        tap(sheet.findViewById(R.id.button_play_pause));
        assertEquals(PlaybackStateCompat.STATE_PAUSED, BHost.controller(service).getPlaybackState().getState());
        tap(sheet.findViewById(R.id.button_play_pause));
        tap(sheet.findViewById(R.id.button_next));
        assertEquals("a2", text(sheet, R.id.textView_title));
        tap(sheet.findViewById(R.id.button_prev));
        assertEquals("a1", playing(service));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, BHost.controller(service).getPlaybackState().getState());

        BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(sheet);
        tap(sheet.findViewById(R.id.button_toggle));
        Host.idle(1000);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, behavior.getState());
        tap(sheet.findViewById(R.id.button_equalizer));
        Intent equalizer = shadowOf(files).getNextStartedActivity();
        assertEquals(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL, equalizer.getAction());
        assertTrue(equalizer.hasExtra(AudioEffect.EXTRA_AUDIO_SESSION));

        tap(sheet.findViewById(R.id.button_folder));
        Host.idle(1000);
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, behavior.getState());
        assertEquals(new File(music, "A").getPath(), path(files));
    }

    private static void drawer(NewFilesActivity files, int item) {
        DrawerLayout layout = files.findViewById(R.id.drawerLayout);
        layout.openDrawer(GravityCompat.START, false);
        ((NavigationView) files.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(item, 0);
        layout.closeDrawer(GravityCompat.START, false); // the host draws no frames to animate the closing
        Host.idle(1000);
    }

    private static MenuItem drawerItem(NewFilesActivity files, int item) {
        return ((NavigationView) files.findViewById(R.id.navigationView)).getMenu().findItem(item);
    }

    @Test
    public void drawerShowsTheEqualizerOnlyIfThereIsOneAndOpensTheScreens() {
        NewFilesActivity files = start(NewFilesActivity.class);
        assertFalse(drawerItem(files, R.id.drawer_equalizer).isVisible());
        tap(row(files, 0));
        drawer(files, R.id.drawer_initial_folder);
        BHost.settle();
        assertEquals(music.getPath(), path(files));
        drawer(files, R.id.drawer_settings);
        assertEquals(NewSettingsActivity.class.getName(), shadowOf(files).getNextStartedActivity().getComponent().getClassName());
        drawer(files, R.id.drawer_about);
        assertTrue(files.getSupportFragmentManager().findFragmentByTag("AboutDialog") instanceof AboutDialogFragment);
        drawer(files, R.id.drawer_exit);
        assertTrue(files.isFinishing());

        addEqualizer();
        assertTrue(drawerItem(start(NewFilesActivity.class), R.id.drawer_equalizer).isVisible());
    }

    private static void timer(NewFilesActivity files, int choice) {
        drawer(files, R.id.drawer_timer);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
        Host.idle(1000);
    }

    @Test
    public void sleepTimerCountsDownInTheDrawerAndStopsPlaybackAtTheEnd() throws Exception {
        NewFilesActivity files = start(NewFilesActivity.class);
        tap(row(files, 2));
        BHost.controller(service).getTransportControls().setRepeatMode(PlaybackStateCompat.REPEAT_MODE_ONE);
        timer(files, 1);
        assertEquals("Sleep timer (14:59)", drawerItem(files, R.id.drawer_timer).getTitle().toString());
        Host.idle(15 * 60 * 1000);
        BHost.settle();
        assertEquals("Sleep timer", drawerItem(files, R.id.drawer_timer).getTitle().toString());
        assertEquals(PlaybackStateCompat.STATE_STOPPED, BHost.controller(service).getPlaybackState().getState());
    }

    @Test
    public void turningTheTimerOffCancelsTheStop() throws Exception {
        NewFilesActivity files = start(NewFilesActivity.class);
        tap(row(files, 2));
        BHost.controller(service).getTransportControls().setRepeatMode(PlaybackStateCompat.REPEAT_MODE_ONE);
        timer(files, 1);
        timer(files, 0);
        assertEquals("Sleep timer", drawerItem(files, R.id.drawer_timer).getTitle().toString());
        Host.idle(16 * 60 * 1000);
        BHost.settle();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, BHost.controller(service).getPlaybackState().getState());
    }

    private static View ad(NewFilesActivity files) {
        View first = ((ViewGroup) files.findViewById(R.id.mainLayout)).getChildAt(0);
        return first instanceof AdView && first.getVisibility() == View.VISIBLE ? first : null;
    }

    @Test
    public void anUnpaidUserSeesTheBannerAndAnOwnerDoesNot() {
        Host.billing();
        assertNotNull(ad(start(NewFilesActivity.class)));
        Host.billing().owned.add("");
        assertNull(ad(start(NewFilesActivity.class)));
    }
}
