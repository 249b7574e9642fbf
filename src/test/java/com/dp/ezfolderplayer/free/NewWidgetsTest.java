package com.dp.ezfolderplayer.free;

import static com.dp.ezfolderplayer.free.BHost.controller;
import static com.dp.ezfolderplayer.free.BHost.music;
import static com.dp.ezfolderplayer.free.BHost.settle;
import static com.dp.ezfolderplayer.free.BHost.tap;
import static com.dp.ezfolderplayer.free.BHost.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.ImageView;

import com.dp.ezfolderplayer.Host;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

/** B's home-screen widgets. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.Session.class, Host.Controller.class, Host.Transport.class, Host.Widgets.class})
public class NewWidgetsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private NewMusicService service;
    private ShadowAppWidgetManager widgets;
    private int small;
    private int large;

    @Before
    public void setUp() throws Exception {
        service = BHost.setUp(tmp.getRoot());
        widgets = shadowOf(AppWidgetManager.getInstance(Host.app()));
        small = widgets.createWidgets(NewAppWidgetProvider4x1.class, R.layout.appwidget_4x1, 1)[0];
        large = widgets.createWidgets(NewAppWidgetProvider4x2.class, R.layout.appwidget_4x2, 1)[0];
        settle();
    }

    private View view(int widget, int id) {
        return widgets.getViewFor(widget).findViewById(id);
    }

    private int image(int widget, int id) {
        return shadowOf(((ImageView) view(widget, id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void widgetsShowAPlaceholderThenTheSessionsTrackAndTheirButtonsAct() throws Exception {
        assertEquals("Tap to open the player", text(widgets.getViewFor(small), R.id.title));
        assertEquals(R.drawable.albumart_mp_unknown, image(large, R.id.albumart));

        long[] ids = NewMusicServiceTest.ids(music);
        NewMusicServiceTest.play(service, String.valueOf(ids[0]), ids);
        assertEquals("s01", text(widgets.getViewFor(small), R.id.title));
        assertEquals("Unknown artist", text(widgets.getViewFor(small), R.id.artist));
        assertEquals("Music", text(widgets.getViewFor(large), R.id.album));
        assertEquals(R.drawable.ic_appwidget_pause, image(small, R.id.controls_play_pause));

        tap(view(small, R.id.controls_play_pause));
        assertEquals(PlaybackStateCompat.STATE_PAUSED, controller(service).getPlaybackState().getState());
        assertEquals(R.drawable.ic_appwidget_play, image(large, R.id.controls_play_pause));
        tap(view(large, R.id.controls_next));
        assertEquals("s02", text(widgets.getViewFor(large), R.id.title));

        tap(view(small, R.id.albumart));
        assertEquals(NewFilesActivity.class.getName(),
                shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
    }

    private String press(int id) {
        tap(view(large, id));
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void theLargeWidgetCyclesRepeatAndTogglesShuffleWithToastsAndIcons() throws Exception {
        assertEquals("Repeat all", press(R.id.controls_repeat));
        assertEquals(R.drawable.ic_appwidget_repeat_all, image(large, R.id.controls_repeat));
        assertEquals("Repeat current song", press(R.id.controls_repeat));
        assertEquals(PlaybackStateCompat.REPEAT_MODE_ONE, controller(service).getRepeatMode());
        assertEquals("Repeat off", press(R.id.controls_repeat));
        assertEquals(R.drawable.ic_appwidget_repeat_off, image(large, R.id.controls_repeat));
        assertEquals("Shuffle on", press(R.id.controls_shuffle));
        assertEquals(R.drawable.ic_appwidget_shuffle_on, image(large, R.id.controls_shuffle));
        assertEquals("Shuffle off", press(R.id.controls_shuffle));
        assertEquals(PlaybackStateCompat.SHUFFLE_MODE_NONE, controller(service).getShuffleMode());
    }

    @Test
    public void repeatOneTurnsShuffleOffAndShuffleOnTurnsRepeatOneIntoAll() throws Exception {
        press(R.id.controls_shuffle);
        press(R.id.controls_repeat);
        press(R.id.controls_repeat);
        assertEquals(PlaybackStateCompat.SHUFFLE_MODE_NONE, controller(service).getShuffleMode());
        press(R.id.controls_shuffle);
        assertEquals(PlaybackStateCompat.SHUFFLE_MODE_ALL, controller(service).getShuffleMode());
        assertEquals(PlaybackStateCompat.REPEAT_MODE_ALL, controller(service).getRepeatMode());
    }
}
