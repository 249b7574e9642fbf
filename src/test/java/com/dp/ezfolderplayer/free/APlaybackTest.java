/*
 * Drives version A's MusicService in three ways: MediaUtils calls and started command intents,
 * PlayerActivity's buttons, and the home-screen widget. Each test starts from AHost.setUp, which
 * writes the 2-second songs, makes Music the home folder and binds a fresh service; setUp here
 * also records the service's local broadcasts. Every action is followed by settle, so bound
 * connections, started intents and broadcasts land before the asserts. Host.idle moves the clock
 * forward so that songs reach their end.
 */
package com.dp.ezfolderplayer.free;

import static com.dp.ezfolderplayer.free.AHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dp.ezfolderplayer.Host;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Version A's playback: MusicService through MediaUtils, the player screen and the widget. */
@RunWith(RobolectricTestRunner.class)
public class APlaybackTest {
    /**
     * Gives each test an empty root for AHost.setUp to build the Music folder in, so tests share
     * no files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * This is the service AHost.setUp binds; tests read its state directly as well as through the
     * screens.
     */
    private MusicService service;
    /**
     * Holds the action names of the service's local broadcasts, with PREFIX removed, in the order
     * they arrive; tests clear it to look at one stretch only.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        service = AHost.setUp(tmp.getRoot());
        IntentFilter filter = new IntentFilter();
        // Only these four actions are heard, so any other broadcast the service sends leaves heard
        // unchanged.
        for (String action : new String[] {"playstatechanged", "metachanged", "queuechanged", "playbackcomplete"}) {
            filter.addAction(MusicService.PREFIX + action);
        }
        // Registers on the LocalBroadcastManager instance that AHost.setUp reset, so receivers
        // from earlier tests are gone.
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction().substring(MusicService.PREFIX.length()));
            }
        }, filter);
    }

    /**
     * Looks up each title's media store id with AHost.id and queues the ids from position. For
     * example, play(1, "s01", "s02", "s03") starts at s02.
     */
    private void play(int position, String... titles) {
        long[] ids = new long[titles.length];
        for (int i = 0; i < titles.length; i++) {
            ids[i] = id(titles[i]);
        }
        MediaUtils.playAt(Host.app(), ids, position);
        settle();
    }

    /**
     * Builds the named command with MediaUtils.command and sends it through startService; settle
     * then delivers it to the service.
     */
    private static void command(String name) {
        Host.app().startService(MediaUtils.command(Host.app(), name));
        settle();
    }

    @Test
    public void theServicePlaysTheListFromThePositionGoesOnAnswersAndTellsTheScreens() throws Exception {
        assertEquals(0, service.getPlaybackState());
        assertEquals(-1, service.getAudioId());
        // Position 1 picks the second id, so s02 plays first, with the artist and album the media
        // store holds for it.
        play(1, "s01", "s02", "s03");
        assertTrue(service.isPlaying());
        assertEquals(3, service.getPlaybackState());
        assertEquals(id("s02"), service.getAudioId());
        assertEquals("s02", service.getTitle());
        assertEquals("<unknown>", service.getArtist());
        assertEquals("Music", service.getAlbum());
        // containsAll is used rather than equals, since the test fixes neither the order nor the
        // count of the broadcasts sent on starting.
        assertTrue(heard.containsAll(List.of("metachanged", "playstatechanged", "queuechanged")));
        // Songs are 2 s long, so 3 s of clock runs s02 to its end and the queue moves on to s03.
        Host.idle(3000);
        assertEquals("s03", service.getTitle());
        command("togglepause");
        assertEquals(2, service.getPlaybackState());
    }

    @Test
    public void theQueueEndsAfterItsLastSongAndNextAndPreviousWrapAtItsEdges() {
        play(0, "s01", "s02");
        // From the first song, previous wraps to the last, s02, and next from the last wraps back
        // to s01.
        command("previous");
        assertEquals("s02", service.getTitle());
        command("next");
        assertEquals("s01", service.getTitle());
        command("next");
        heard.clear();
        // The third next left s02 playing; 3.1 s passes its 2 s length. The last song ending stops
        // the queue instead of wrapping, s02 stays current, and exactly two broadcasts are sent.
        Host.idle(3100);
        assertFalse(service.isPlaying());
        assertEquals("s02", service.getTitle());
        assertEquals(List.of("playstatechanged", "playbackcomplete"), heard);
    }

    @Test
    public void thePlayerShowsTheSongAndItsPositionControlsItAndFollowsTrackChanges() {
        play(0, "s01", "s02", "s03");
        PlayerActivity player = start(PlayerActivity.class).get();
        // One second of playback gives the position text its elapsed second.
        Host.idle(1000);
        View screen = player.getWindow().getDecorView();
        assertEquals("s01", text(screen, R.id.player_title));
        assertEquals("Unknown artist", text(screen, R.id.player_artist));
        assertEquals("00:01 / 00:03", text(screen, R.id.player_position));
        assertEquals(R.drawable.ic_pause_white_36dp, image(screen, R.id.player_play));
        // Clicks go through the screen's own buttons; settle lets the service act and the screen
        // redraw before the icon and title are read.
        player.findViewById(R.id.player_play).performClick();
        settle();
        assertFalse(service.isPlaying());
        assertEquals(R.drawable.ic_play_arrow_white_36dp, image(screen, R.id.player_play));
        player.findViewById(R.id.player_next).performClick();
        settle();
        assertEquals("s02", text(screen, R.id.player_title));
        player.findViewById(R.id.player_prev).performClick();
        settle();
        assertEquals("s01", text(screen, R.id.player_title));
        // Running past the end of the current song shows the screen following the service's track
        // change without a tap.
        Host.idle(3000);
        assertEquals("s02", text(screen, R.id.player_title));
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land")
    public void inLandscapeThePlayersTextsAndButtonsCanBeScrolledToAndTapped() {
        play(0, "s01", "s02", "s03");
        PlayerActivity player = start(PlayerActivity.class).get();
        for (int id : new int[] {R.id.player_title, R.id.player_artist, R.id.player_position, R.id.player_prev,
                R.id.player_play, R.id.player_next}) {
            View view = player.findViewById(id);
            // Scrolls each view into sight; its visible rect must then have the view's full
            // height, so no text or button stays cut off.
            view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
            Rect shown = new Rect();
            assertTrue(view.getGlobalVisibleRect(shown));
            assertEquals(view.getHeight(), shown.height());
        }
        // Host.touch sends a touch to the view, checking that the next button still takes input
        // after the scrolling.
        Host.touch(player.findViewById(R.id.player_next));
        settle();
        assertEquals("s02", service.getTitle());
    }

    /**
     * Reads back which drawable resource the ImageView's picture was created from, through
     * Robolectric's shadow.
     */
    private static int image(View view, int id) {
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(Host.app()));
    }

    /**
     * Builds the widget's track line, adding the artist after a middle dot only when the artist
     * view is visible.
     */
    private static String shown(View widget) {
        return text(widget, R.id.trackname) + (widget.findViewById(R.id.artistname).getVisibility() == View.VISIBLE
                ? " · " + text(widget, R.id.artistname) : "");
    }

    /**
     * Clicks the album art and returns the class of the activity that click started.
     */
    private static String opened(View widget) {
        widget.findViewById(R.id.albumart).performClick();
        return shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void theWidgetShowsTheInitialTextThenTheQueueTheSongAndItsStateOrTheStorage() {
        // Creates one widget of this provider and layout; before any idling it shows the layout's
        // initial text and the unknown album art.
        int id = widgets().createWidgets(MediaAppWidgetProvider.class, R.layout.album_appwidget, 1)[0];
        View widget = widgets().getViewFor(id);
        assertEquals("Tap to choose music", shown(widget));
        assertEquals(R.drawable.albumart_mp_unknown, image(widget, R.id.albumart));
        // Letting the main looper run gives the widget its first update, which reads No songs
        // while the queue is empty.
        Host.idle(0);
        widget = widgets().getViewFor(id);
        assertEquals("No songs", shown(widget));
        play(0, "s01", "s02");
        widget = widgets().getViewFor(id);
        assertEquals("s01 · Unknown artist", shown(widget));
        assertEquals(R.drawable.ic_appwidget_pause, image(widget, R.id.control_play));
        // The storage state is changed first. The togglepause that follows pauses playback and
        // redraws the widget, which then shows the storage text in place of the song, with the
        // play icon.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_SHARED);
        command("togglepause");
        widget = widgets().getViewFor(id);
        assertEquals("The storage is busy", shown(widget));
        assertEquals(R.drawable.ic_appwidget_play, image(widget, R.id.control_play));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        command("togglepause");
        assertEquals("No storage", shown(widgets().getViewFor(id)));
    }

    @Test
    public void theWidgetButtonsActOnTheServiceAndTheArtOpensThePlayerWhilePlayingElseTheFiles() {
        int id = widgets().createWidgets(MediaAppWidgetProvider.class, R.layout.album_appwidget, 1)[0];
        // With nothing playing, the art opens the file list; while playing it opens the player,
        // and after a pause it opens the files again.
        assertEquals(FilesActivity.class.getName(), opened(widgets().getViewFor(id)));
        play(0, "s01", "s02");
        assertEquals(PlayerActivity.class.getName(), opened(widgets().getViewFor(id)));
        widgets().getViewFor(id).findViewById(R.id.control_next).performClick();
        settle();
        assertEquals("s02", service.getTitle());
        widgets().getViewFor(id).findViewById(R.id.control_prev).performClick();
        settle();
        assertEquals("s01", service.getTitle());
        widgets().getViewFor(id).findViewById(R.id.control_play).performClick();
        settle();
        assertFalse(service.isPlaying());
        assertEquals(FilesActivity.class.getName(), opened(widgets().getViewFor(id)));
    }
}
