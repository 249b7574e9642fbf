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

/** Version A's screens: files, search results, settings, folder picker and theme picker (issue 8). */
@RunWith(RobolectricTestRunner.class)
public class AScreensTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private MusicService service;

    @Before
    public void setUp() throws Exception {
        service = AHost.setUp(tmp.getRoot());
    }

    private static String sub(String name) {
        return new File(music, name).getPath();
    }

    @Test
    public void theHomeFolderListsFoldersWithTheirSongCountsThenSongsAndAnEmptyFolderItsText() {
        FilesActivity files = start(FilesActivity.class).get();
        assertEquals(music.getPath(), path(files));
        assertEquals(14, list(files).getCount());
        assertEquals("Jazz|1 song|", row(files, 0));
        assertEquals("Rock|2 songs|", row(files, 1));
        assertEquals("s01|Unknown artist|00:02", row(files, 2));
        assertEquals(View.GONE, files.findViewById(R.id.textview_progress).getVisibility());
        assertEquals(View.GONE, files.findViewById(R.id.textview_empty).getVisibility());

        new File(music, "none").mkdir();
        prefs().edit().putString("initial_folder", sub("none")).commit();
        files = start(FilesActivity.class).get();
        assertEquals(0, list(files).getCount());
        assertEquals(View.VISIBLE, files.findViewById(R.id.textview_empty).getVisibility());
    }

    @Test
    public void foldersOpenBackRestoresTheScrollAndLeavesAtHomeSwipeReloadsHomeReturnsExitCloses() throws Exception {
        FilesActivity files = start(FilesActivity.class).get();
        list(files).setSelection(5);
        Host.idle(100);
        tap(files, 1);
        assertEquals(sub("Rock"), path(files));
        assertEquals("r1|Unknown artist|00:02", row(files, 0));
        files.onBackPressed();
        settle();
        assertEquals(music.getPath(), path(files));
        assertEquals(5, list(files).getFirstVisiblePosition());
        files.onBackPressed();
        assertTrue(files.isFinishing());

        files = start(FilesActivity.class).get();
        tap(files, 0);
        tap(files, 0);
        assertEquals(sub("Jazz/Live"), path(files));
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
        tap(files, 3);
        assertEquals("s02", service.getTitle());
        assertTrue(((ImageView) list(files).getChildAt(3).findViewById(R.id.item_icon)).getDrawable()
                instanceof AnimationDrawable);
        assertFalse(((ImageView) list(files).getChildAt(2).findViewById(R.id.item_icon)).getDrawable()
                instanceof AnimationDrawable);
        service.next();
        assertEquals("s03", service.getTitle());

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
        list.setItemChecked(1, true);
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        list.setItemChecked(2, true);
        assertEquals("3 songs", mode.getTitle().toString());
        mode.getMenu().performIdentifierAction(R.id.menu_select_all, 0);
        assertEquals("15 songs", mode.getTitle().toString());
        list.setItemChecked(0, false);
        list.setItemChecked(1, false);
        mode.getMenu().performIdentifierAction(R.id.menu_play, 0);
        settle();
        assertFalse(list.isItemChecked(2));
        assertTrue(service.isPlaying());
        for (int i = 0; i < 11; i++) {
            assertTrue(service.getTitle().startsWith("s"));
            service.next();
        }
    }

    @Test
    public void theSortTogglesBetweenFoldersByTitleAndNewestFilesWithAToastAndIsRemembered() {
        for (int i = 1; i <= 12; i++) {
            new File(music, String.format("s%02d.wav", i)).setLastModified(i * 1000000L);
        }
        new File(music, "Jazz").setLastModified(1000000L);
        FilesActivity files = start(FilesActivity.class).get();
        shadowOf(files).clickMenuItem(R.id.menu_sort);
        assertEquals("Sorted by file date", ShadowToast.getTextOfLatestToast());
        assertEquals("Rock|2 songs|", row(files, 0));
        assertEquals("Jazz|1 song|", row(files, 1));
        assertTrue(row(files, 2).startsWith("s12|"));
        assertTrue(row(files, 13).startsWith("s01|"));
        assertEquals(1, prefs().getInt("files_sort", 0));
        files = start(FilesActivity.class).get();
        assertTrue(row(files, 2).startsWith("s12|"));
        shadowOf(files).clickMenuItem(R.id.menu_sort);
        assertEquals("Sorted by folder", ShadowToast.getTextOfLatestToast());
        assertTrue(row(files, 0).startsWith("Jazz|"));
        assertTrue(row(files, 2).startsWith("s01|"));
    }

    @Test
    public void theNowPlayingBarShowsThePlayingSongOnlyAndOpensThePlayer() {
        FilesActivity files = start(FilesActivity.class).get();
        View bar = files.getSupportActionBar().getCustomView();
        assertEquals(View.GONE, bar.getVisibility());
        tap(files, 2);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("s01", text(bar, R.id.nowplaying_title));
        assertEquals("Unknown artist", text(bar, R.id.nowplaying_subtitle));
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
        shadowOf(files).clickMenuItem(R.id.menu_timer);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        settle();
        Host.idle(1000);
        assertEquals("Sleep timer 14:59", text(files.getWindow().getDecorView(), R.id.snackbar_text));
        files.findViewById(R.id.snackbar_text).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.dismiss();
        Object snackbar = ReflectionHelpers.getField(files, "snackbar");
        ReflectionHelpers.callInstanceMethod(snackbar, "dispatchDismiss", ReflectionHelpers.ClassParameter.from(int.class, 0));
        settle();
        assertEquals(0, CountdownTimer.active);
        Host.idle(2000);
        assertNull(files.findViewById(R.id.snackbar_text));

        shadowOf(files).clickMenuItem(R.id.menu_timer);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        settle();
        Host.idle(15 * 60000);
        assertNull(files.findViewById(R.id.snackbar_text));
        assertEquals(-1, service.getAudioId());
    }
}
