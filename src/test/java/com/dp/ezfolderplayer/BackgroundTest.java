/*
 * Drives the player from outside its screen. Each test launches the main activity on a fresh
 * folder and taps "t1", then acts through placed home-screen widgets or through media-button keys
 * sent to the service's session. After each action the main looper runs and started-service
 * intents go to the service, so the service's reaction shows in its state and in the widget views
 * the asserts read. Helpers and shared fields come from MainActivityTest and Host.
 */
package com.dp.ezfolderplayer;

import static com.dp.ezfolderplayer.MainActivityTest.controller;
import static com.dp.ezfolderplayer.MainActivityTest.launch;
import static com.dp.ezfolderplayer.MainActivityTest.playing;
import static com.dp.ezfolderplayer.MainActivityTest.service;
import static com.dp.ezfolderplayer.MainActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.media.session.MediaController;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dp.ezfolderplayer.free.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** C's widgets and media buttons, reaching MusicService through RemoteControlReceiver. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class BackgroundTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Built per test instance from the app's AppWidgetManager; createWidget places a widget and
     * getViewFor returns its current views.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(Host.app()));

    /** Taps a widget button: its broadcast reaches RemoteControlReceiver, which starts the service. */
    private View click(int widget, int id) {
        widgets.getViewFor(widget).findViewById(id).performClick();
        // Runs the queued click broadcast so the receiver can start the service;
        // deliverStartedServices then hands that start intent to onStartCommand.
        Host.idle(0);
        Host.deliverStartedServices();
        // Read again after delivery so the caller sees the views as the service's update left
        // them.
        return widgets.getViewFor(widget);
    }

    private static int icon(View widget, int id) {
        // The resource id the drawable was created from, comparable with R.drawable constants.
        return shadowOf(((ImageView) widget.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The texts of the widget's views with these ids, "-" for a hidden one. */
    private static String text(View widget, int... ids) {
        StringBuilder texts = new StringBuilder();
        for (int id : ids) {
            TextView view = widget.findViewById(id);
            texts.append(view.getVisibility() == View.VISIBLE ? view.getText() : "-").append('|');
        }
        // Drops the trailing separator, so at least one id is needed; title "t1" with the other
        // two hidden gives "t1|-|-".
        return texts.substring(0, texts.length() - 1);
    }

    @Test
    public void widget4x1ShowsThePlaceholderThenTheTrackAndControlsThePlayer() throws Exception {
        tap(launch(tmp), "t1");
        int widget = widgets.createWidget(AppWidgetProvider4x1.class, R.layout.appwidget_4x1);
        // Before the looper has run, the new widget shows only the placeholder title and the
        // default art.
        assertEquals("Tap to open the player|-|-", text(widgets.getViewFor(widget), R.id.title, R.id.separator, R.id.artist));
        assertEquals(R.drawable.albumart_default, icon(widgets.getViewFor(widget), R.id.albumart));

        // Lets the pending update reach the widget: the playing track, separator and artist show,
        // and the play button offers pause.
        Host.idle(0);
        View view = widgets.getViewFor(widget);
        assertEquals("t1| · |Unknown artist", text(view, R.id.title, R.id.separator, R.id.artist));
        assertEquals(R.drawable.ic_pause_white_36dp, icon(view, R.id.controls_play_pause));
        view = click(widget, R.id.controls_play_pause);
        assertFalse(service.isPlaying());
        assertEquals(R.drawable.ic_play_arrow_white_36dp, icon(view, R.id.controls_play_pause));
        assertEquals("t2", text(click(widget, R.id.controls_next), R.id.title));
        assertEquals("t1", text(click(widget, R.id.controls_prev), R.id.title));

        // Both the art and the info area open MainActivity; each loop takes the next started
        // activity.
        for (int id : new int[] {R.id.albumart, R.id.info}) {
            widgets.getViewFor(widget).findViewById(id).performClick();
            assertEquals(MainActivity.class.getName(),
                    shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void widget4x2AddsTheAlbumAShuffleToggleAndARepeatCycle() throws Exception {
        tap(launch(tmp), "t1");
        int widget = widgets.createWidget(AppWidgetProvider4x2.class, R.layout.appwidget_4x2);
        Host.idle(0);
        View view = widgets.getViewFor(widget);
        assertEquals("t1|Unknown artist|music", text(view, R.id.title, R.id.artist, R.id.album));

        assertEquals(R.drawable.ic_shuffle_off_white_24dp, icon(view, R.id.controls_shuffle));
        // Each click flips shuffle, so two clicks return to the off icon.
        assertEquals(R.drawable.ic_shuffle_white_24dp, icon(click(widget, R.id.controls_shuffle), R.id.controls_shuffle));
        assertEquals(R.drawable.ic_shuffle_off_white_24dp, icon(click(widget, R.id.controls_shuffle), R.id.controls_shuffle));

        assertEquals(R.drawable.ic_repeat_off_white_24dp, icon(view, R.id.controls_repeat));
        // Repeat cycles through three states, the third click landing back on off.
        for (int repeat : new int[] {R.drawable.ic_repeat_white_24dp, R.drawable.ic_repeat_one_white_24dp,
                R.drawable.ic_repeat_off_white_24dp}) {
            assertEquals(repeat, icon(click(widget, R.id.controls_repeat), R.id.controls_repeat));
        }
    }

    /** A key that the system hands to the player's media session, with no screen in front. */
    private static void press(int code, int action, int repeat) {
        // The controller goes through Host's shadow, which hands the key to the session callback's
        // onMediaButton, as the system does when no screen is in front.
        new MediaController(Host.app(), service.session.getSessionToken())
                .dispatchMediaButtonEvent(new KeyEvent(0, 0, action, code, repeat));
        // Runs only what the key scheduled for now; later timed work needs further idle calls.
        Host.idle(0);
        Host.deliverStartedServices();
    }

    private static void press(int code) {
        press(code, KeyEvent.ACTION_DOWN, 0);
    }

    @Test
    public void headsetButtonsToggleAfter300msSkipOnADoublePressAndActAtOnceOtherwise() throws Exception {
        tap(launch(tmp), "t1");
        // Leaves the main screen stopped, so only the session receives the keys.
        controller.pause().stop();
        press(KeyEvent.KEYCODE_HEADSETHOOK);
        press(KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.ACTION_UP, 0);
        // A key down with repeat count 1 follows the press and release; playback is still on at
        // 200 ms and off by 400 ms, so the toggle waits for its delay.
        press(KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.ACTION_DOWN, 1);
        Host.idle(200);
        Host.deliverStartedServices();
        assertTrue(service.isPlaying());
        Host.idle(200);
        Host.deliverStartedServices();
        assertFalse(service.isPlaying());

        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        Host.idle(100);
        // A second play/pause 100 ms after the first skips to t2 at once instead of toggling.
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals("t2", playing());
        // No delayed toggle follows the double press: 500 ms later t2 still plays.
        Host.idle(500);
        Host.deliverStartedServices();
        assertTrue(service.isPlaying());

        int[] codes = {KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_NEXT,
                KeyEvent.KEYCODE_MEDIA_PREVIOUS};
        // Expected track and state after each key in turn: next from t2 wraps to t1, and previous
        // from t1 returns to t2.
        String[] after = {"t2 paused", "t2 playing", "t1 playing", "t2 playing"};
        for (int i = 0; i < codes.length; i++) {
            press(codes[i]);
            assertEquals(after[i], playing() + (service.isPlaying() ? " playing" : " paused"));
        }
        press(KeyEvent.KEYCODE_MEDIA_STOP);
        assertNull(playing());
    }
}
