/*
 * Checks NewMusicService through what it exposes: the browser root and folder children, transport
 * controls and media-button broadcasts on its session, and the queue state restored after
 * onDestroy and a new bind. It also checks the two app widgets with their play, skip, repeat and
 * shuffle buttons. Every test starts from BHost.setUp on a fresh temporary folder. Each step that
 * posts work is followed by settle or Host.idle, so the service, session and widgets have caught
 * up before the assertions.
 */
package com.dp.ezfolderplayer.free;

import static com.dp.ezfolderplayer.free.BHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.view.View;

import androidx.media.session.MediaButtonReceiver;

import com.dp.ezfolderplayer.Host;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** B's music service: browsing, playing from the session, the saved queue, and the widgets with their modes. */
@RunWith(RobolectricTestRunner.class)
public class NewMusicServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Replaced in the restore test by a second bind after onDestroy.
     */
    private NewMusicService service;

    @Before
    public void setUp() throws Exception {
        service = BHost.setUp(tmp.getRoot());
    }

    private static MediaBrowserCompat connect() {
        // Connects with this app's own component, which is given __ROOT__ rather than the empty
        // root handed to other callers.
        MediaBrowserCompat browser = new MediaBrowserCompat(Host.app(), new ComponentName(Host.app(),
                NewMusicService.class), new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        settle();
        return browser;
    }

    private static List<MediaItem> children(MediaBrowserCompat browser, String id) {
        // The callback fills this list. settle must run before returning, or the list would still
        // be empty.
        final List<MediaItem> loaded = new ArrayList<>();
        browser.subscribe(id, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaItem> children) {
                loaded.addAll(children);
            }
        });
        settle();
        return loaded;
    }

    @Test
    public void theAppBrowsesFoldersAndSongsWhileOthersGetAnEmptyRoot() {
        // A caller named other.app with uid 1000 gets only the empty root id and cannot browse.
        assertEquals("__EMPTY_ROOT__", service.onGetRoot("other.app", 1000, null).getRootId());
        MediaBrowserCompat browser = connect();
        assertEquals("__ROOT__", browser.getRoot());
        List<MediaItem> items = children(browser, music.getPath());
        // 14 is folders A and B plus songs s01 to s12. Folders come first, so index 1 is B and
        // index 2 is s01.
        assertEquals(14, items.size());
        assertTrue(items.get(1).isBrowsable());
        assertEquals(new File(music, "B").getPath(), items.get(1).getMediaId());
        assertTrue(items.get(2).isPlayable());
        assertEquals(new File(music, "s01.wav").getPath(), items.get(2).getMediaId());
    }

    @Test
    public void rootsAndUnknownIdsHaveNoChildren() {
        MediaBrowserCompat browser = connect();
        // Both __ROOT__ and a folder that does not exist yield an empty list rather than an error.
        assertTrue(children(browser, "__ROOT__").isEmpty());
        assertTrue(children(browser, new File(music, "none").getPath()).isEmpty());
    }

    private static long[] ids(File folder) {
        final List<Long> ids = new ArrayList<>();
        // The list is read as soon as loadChildren returns, so this relies on onLoaded having run
        // by then. Only playable items contribute audio ids, so folders A and B are skipped.
        new MediaIds(Host.app()).loadChildren(folder.getPath(), new MediaIds.LibraryCallback() {
            @Override
            public void onLoaded(List<MediaItem> items) {
                for (MediaItem item : items) {
                    if (item.isPlayable()) {
                        ids.add(MediaIds.getAudioId(item.getDescription()));
                    }
                }
            }
        });
        return LongArrays.toArray(ids);
    }

    private void play(File folder, int index) throws Exception {
        // The whole folder's ids go in audio_id_array as the queue, and the chosen id becomes the
        // media id. For example, play(music, 1) starts at s02 with s01 to s12 queued.
        Bundle extras = new Bundle();
        extras.putLongArray("audio_id_array", ids(folder));
        controller(service).getTransportControls().playFromMediaId(String.valueOf(ids(folder)[index]), extras);
        settle();
    }

    private static void press(int keyCode) {
        // A key-down media-button broadcast addressed to MediaButtonReceiver, the route a headset
        // button takes.
        Host.app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(Host.app(), MediaButtonReceiver.class)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
        settle();
    }

    @Test
    public void theSessionPlaysFromASongInTheForegroundAndTheServiceStopsLaterWhenStopped() throws Exception {
        play(music, 1);
        assertEquals("s02", playing(service));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state(service));
        assertTrue(controller(service).getPlaybackState().getExtras().containsKey("audio_session_id"));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("s02", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        press(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state(service));
        assertTrue(shadowOf(service).isForegroundStopped());
        // Pausing ends foreground mode while notification 412 stays posted.
        assertNotNull(shadowOf(Host.app().getSystemService(NotificationManager.class)).getNotification(412));
        press(KeyEvent.KEYCODE_MEDIA_PLAY);
        press(KeyEvent.KEYCODE_MEDIA_NEXT);
        Host.idle(3000);
        assertEquals("s04", playing(service));
        press(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals("s03", playing(service));

        // While playback is not stopped, the service keeps running even after 31 s. After stop the
        // countdown starts: the service is still alive at 29 s and has stopped itself by 31 s.
        Host.idle(31000);
        assertFalse(shadowOf(service).isStoppedBySelf());
        controller(service).getTransportControls().stop();
        settle();
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state(service));
        Host.idle(29000);
        assertFalse(shadowOf(service).isStoppedBySelf());
        Host.idle(2000);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void theQueueItsHistoryModesAndPositionComeBackWhenTheServiceStartsAgain() throws Exception {
        // Starts at s01, skips to s02 and plays for a second before pausing, so the saved position
        // is at least 1000 ms.
        play(music, 0);
        MediaControllerCompat.TransportControls controls = controller(service).getTransportControls();
        controls.skipToNext();
        controls.setRepeatMode(PlaybackStateCompat.REPEAT_MODE_ALL);
        controls.setShuffleMode(PlaybackStateCompat.SHUFFLE_MODE_ALL);
        settle();
        Host.idle(1000);
        controls.pause();
        settle();
        // onDestroy is called directly so the state gets saved. The new bind must then restore the
        // track, the modes and the position from it.
        service.onDestroy();

        service = Host.bind(NewMusicService.class, "android.media.browse.MediaBrowserService");
        assertEquals("s02", playing(service));
        assertEquals(PlaybackStateCompat.REPEAT_MODE_ALL, controller(service).getRepeatMode());
        assertEquals(PlaybackStateCompat.SHUFFLE_MODE_ALL, controller(service).getShuffleMode());
        controller(service).getTransportControls().play();
        settle();
        controller(service).getTransportControls().pause();
        settle();
        assertTrue(controller(service).getPlaybackState().getPosition() >= 1000);
        // With shuffle on, previous still reaches s01, the song played before s02, so the play
        // history came back too.
        controller(service).getTransportControls().skipToPrevious();
        settle();
        assertEquals("s01", playing(service));
    }

    /**
     * Set by createWidgets: small is the 4x1 widget and large the 4x2.
     */
    private ShadowAppWidgetManager widgets;
    private View small;
    private View large;

    private void createWidgets() {
        widgets = shadowOf(AppWidgetManager.getInstance(Host.app()));
        // One widget of each provider is created, then the views are fetched after settle, so any
        // update posted for them has been applied.
        int[] ids = {widgets.createWidgets(NewAppWidgetProvider4x1.class, R.layout.appwidget_4x1, 1)[0],
                widgets.createWidgets(NewAppWidgetProvider4x2.class, R.layout.appwidget_4x2, 1)[0]};
        settle();
        small = widgets.getViewFor(ids[0]);
        large = widgets.getViewFor(ids[1]);
    }

    @Test
    public void widgetsShowAPlaceholderThenTheSessionsTrackAndTheirButtonsAct() throws Exception {
        createWidgets();
        // Before anything plays, the widgets show the placeholder text and the unknown album art.
        assertEquals("Tap to open the player", text(small, R.id.title));
        assertEquals(R.drawable.albumart_mp_unknown, image(large, R.id.albumart));
        play(music, 0);
        assertEquals("s01", text(small, R.id.title));
        assertEquals("Unknown artist", text(small, R.id.artist));
        assertEquals("Music", text(large, R.id.album));
        assertEquals(R.drawable.ic_appwidget_pause, image(small, R.id.controls_play_pause));

        // Both widgets act on the same session: pausing from the small one turns the large one's
        // button into play.
        tap(small.findViewById(R.id.controls_play_pause));
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state(service));
        assertEquals(R.drawable.ic_appwidget_play, image(large, R.id.controls_play_pause));
        tap(large.findViewById(R.id.controls_next));
        assertEquals("s02", text(large, R.id.title));
        // Tapping the album art opens NewFilesActivity. It is read from the application's start
        // queue because a widget has no activity of its own.
        tap(small.findViewById(R.id.albumart));
        assertEquals(NewFilesActivity.class.getName(),
                shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
    }

    private String button(int id) {
        // Taps a large-widget button and returns the latest toast, which names the mode now set.
        tap(large.findViewById(id));
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void theLargeWidgetCyclesRepeatAndTogglesShuffleWithToastsAndIcons() throws Exception {
        createWidgets();
        // Repeat cycles all, one, off from the off state, and shuffle toggles on and off, each
        // with its own icon.
        assertEquals("Repeat all", button(R.id.controls_repeat));
        assertEquals(R.drawable.ic_appwidget_repeat_all, image(large, R.id.controls_repeat));
        assertEquals("Repeat current song", button(R.id.controls_repeat));
        assertEquals(PlaybackStateCompat.REPEAT_MODE_ONE, controller(service).getRepeatMode());
        assertEquals("Repeat off", button(R.id.controls_repeat));
        assertEquals(R.drawable.ic_appwidget_repeat_off, image(large, R.id.controls_repeat));
        assertEquals("Shuffle on", button(R.id.controls_shuffle));
        assertEquals(R.drawable.ic_appwidget_shuffle_on, image(large, R.id.controls_shuffle));
        assertEquals("Shuffle off", button(R.id.controls_shuffle));
        assertEquals(PlaybackStateCompat.SHUFFLE_MODE_NONE, controller(service).getShuffleMode());
    }

    @Test
    public void repeatOneTurnsShuffleOffAndShuffleOnTurnsRepeatOneIntoAll() throws Exception {
        createWidgets();
        // Shuffle on, then repeat pressed twice (all, then one). Choosing repeat one turns shuffle
        // off, and turning shuffle on again lifts repeat one to all.
        button(R.id.controls_shuffle);
        button(R.id.controls_repeat);
        button(R.id.controls_repeat);
        assertEquals(PlaybackStateCompat.SHUFFLE_MODE_NONE, controller(service).getShuffleMode());
        button(R.id.controls_shuffle);
        assertEquals(PlaybackStateCompat.SHUFFLE_MODE_ALL, controller(service).getShuffleMode());
        assertEquals(PlaybackStateCompat.REPEAT_MODE_ALL, controller(service).getRepeatMode());
    }
}
