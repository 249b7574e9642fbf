package com.dp.ezfolderplayer.free;

import static com.dp.ezfolderplayer.free.BHost.controller;
import static com.dp.ezfolderplayer.free.BHost.music;
import static com.dp.ezfolderplayer.free.BHost.playing;
import static com.dp.ezfolderplayer.free.BHost.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.media.session.MediaButtonReceiver;

import com.dp.ezfolderplayer.Host;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** B's music service: browsing, playing from the session, its modes and the saved queue. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.Session.class, Host.Controller.class, Host.Transport.class})
public class NewMusicServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private NewMusicService service;

    @Before
    public void setUp() throws Exception {
        service = BHost.setUp(tmp.getRoot());
    }

    private MediaBrowserCompat connect() {
        MediaBrowserCompat browser = new MediaBrowserCompat(Host.app(), new ComponentName(Host.app(),
                NewMusicService.class), new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        settle();
        return browser;
    }

    private static List<MediaItem> children(MediaBrowserCompat browser, String id) {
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

    private static List<MediaItem> search(MediaBrowserCompat browser, String query) {
        final List<MediaItem> found = new ArrayList<>();
        browser.search(query, null, new MediaBrowserCompat.SearchCallback() {
            @Override
            public void onSearchResult(String query, Bundle extras, List<MediaItem> items) {
                found.addAll(items);
            }
        });
        settle();
        return found;
    }

    @Test
    public void theAppBrowsesFoldersAndSongsAndSearchesWhileOthersGetAnEmptyRoot() {
        assertEquals("__EMPTY_ROOT__", service.onGetRoot("other.app", 1000, null).getRootId());
        MediaBrowserCompat browser = connect();
        assertEquals("__ROOT__", browser.getRoot());
        List<MediaItem> items = children(browser, music.getPath());
        assertEquals(14, items.size());
        assertTrue(items.get(1).isBrowsable());
        assertEquals(new File(music, "B").getPath(), items.get(1).getMediaId());
        assertTrue(items.get(2).isPlayable());
        assertEquals(new File(music, "s01.wav").getPath(), items.get(2).getMediaId());

        List<MediaItem> found = search(browser, "a");
        assertEquals(3, found.size());
        assertEquals(new File(music, "A").getPath(), found.get(0).getMediaId());
        assertTrue(found.get(0).isBrowsable());
        assertEquals(new File(music, "A/a2.wav").getPath(), found.get(2).getMediaId());
    }

    @Test
    public void rootsUnknownIdsAndMissesHaveNoItems() {
        MediaBrowserCompat browser = connect();
        assertTrue(children(browser, "__ROOT__").isEmpty());
        assertTrue(children(browser, new File(music, "none").getPath()).isEmpty());
        assertTrue(search(browser, "zzz").isEmpty());
    }

    static long[] ids(File folder) {
        final List<Long> ids = new ArrayList<>();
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

    static void play(NewMusicService service, String mediaId, long[] ids) throws Exception {
        Bundle extras = new Bundle();
        extras.putLongArray("audio_id_array", ids);
        controller(service).getTransportControls().playFromMediaId(mediaId, extras);
        settle();
    }

    private int state() throws Exception {
        return controller(service).getPlaybackState().getState();
    }

    private static void press(int keyCode) {
        Host.app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(Host.app(), MediaButtonReceiver.class)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
        settle();
    }

    @Test
    public void theSessionPlaysFromASongInTheForegroundAndTheServiceStopsLaterWhenStopped() throws Exception {
        long[] ids = ids(music);
        play(service, String.valueOf(ids[1]), ids);
        assertEquals("s02", playing(service));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        assertTrue(controller(service).getPlaybackState().getExtras().containsKey("audio_session_id"));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("s02", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        press(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
        assertTrue(shadowOf(service).isForegroundStopped());
        NotificationManager notifications = Host.app().getSystemService(NotificationManager.class);
        assertNotNull(shadowOf(notifications).getNotification(412));
        press(KeyEvent.KEYCODE_MEDIA_PLAY);
        press(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals("s03", playing(service));
        Host.idle(3000);
        assertEquals("s04", playing(service));
        press(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals("s03", playing(service));

        Host.idle(31000);
        assertFalse(shadowOf(service).isStoppedBySelf());
        controller(service).getTransportControls().stop();
        settle();
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state());
        Host.idle(29000);
        assertFalse(shadowOf(service).isStoppedBySelf());
        Host.idle(2000);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void theLastSongsEndStopsUnlessRepeatAllWrapsToTheFirst() throws Exception {
        long[] ids = ids(new File(music, "A"));
        play(service, String.valueOf(ids[1]), ids);
        Host.idle(3100);
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state());
        controller(service).getTransportControls().setRepeatMode(PlaybackStateCompat.REPEAT_MODE_ALL);
        play(service, String.valueOf(ids[1]), ids);
        Host.idle(3100);
        assertEquals("a1", playing(service));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
    }

    @Test
    public void theQueueItsHistoryModesAndPositionComeBackWhenTheServiceStartsAgain() throws Exception {
        long[] ids = ids(music);
        play(service, String.valueOf(ids[0]), ids);
        MediaControllerCompat.TransportControls controls = controller(service).getTransportControls();
        controls.skipToNext();
        controls.setRepeatMode(PlaybackStateCompat.REPEAT_MODE_ALL);
        controls.setShuffleMode(PlaybackStateCompat.SHUFFLE_MODE_ALL);
        settle();
        Host.idle(1000);
        controls.pause();
        settle();
        service.onDestroy();

        NewMusicService again = Host.bind(NewMusicService.class, "android.media.browse.MediaBrowserService");
        assertEquals("s02", playing(again));
        MediaControllerCompat controller = controller(again);
        assertEquals(PlaybackStateCompat.REPEAT_MODE_ALL, controller.getRepeatMode());
        assertEquals(PlaybackStateCompat.SHUFFLE_MODE_ALL, controller.getShuffleMode());
        controller.getTransportControls().play();
        settle();
        controller.getTransportControls().pause();
        settle();
        assertTrue(controller.getPlaybackState().getPosition() >= 1000);
        controller.getTransportControls().skipToPrevious();
        settle();
        assertEquals("s01", playing(again));
    }
}
