/*
 * Turns media-button broadcasts into player commands and forwards them through
 * RemoteControlReceiver. Play/pause and headset-hook presses are not sent at once: the first press
 * sets a shared static flag and posts a delayed message to a static handler. Then either a second
 * press or that message clears the flag and sends the resulting command. Other recognised keys are
 * forwarded directly on key-down.
 */
package com.dp.ezfolderplayer;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

/**
 * A single press of the headset / play-pause button toggles playback; a second
 * press within 300 ms skips to the next track instead.
 */

public class MediaButtonIntentReceiver extends BroadcastReceiver {

    /**
     * True between a first play/pause press and either the second press or the delayed message,
     * whichever comes first.
     */
    private static boolean awaitingDoubleTap;

    @SuppressLint("HandlerLeak")
    private static Handler clickHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Guards against a message that arrives after a second press has already
                    // cleared the flag and sent NEXT.
                    if (!awaitingDoubleTap) return;
                    awaitingDoubleTap = false;
                    clickHandler.removeMessages(1);
                    // The context travels in msg.obj, which onReceive set when it posted the
                    // message.
                    dispatchAction((Context) msg.obj, "com.dp.ezfolderplayer.free.TOGGLE_PAUSE");
                    break;
                default:
                    break;
            }
        }
    };

    private static void dispatchAction(Context context, String action) {
        RemoteControlReceiver.sendCommand(context, action);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
            return;
        }

        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (event == null) {
            return;
        }

        int keycode = event.getKeyCode();
        int action = event.getAction();

        // Keys not listed leave command null, so the broadcast is neither acted on nor aborted.
        String command = null;
        switch (keycode) {
            case KeyEvent.KEYCODE_MEDIA_STOP:
                command = "com.dp.ezfolderplayer.free.STOP";
                break;
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                command = "com.dp.ezfolderplayer.free.TOGGLE_PAUSE";
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                command = "com.dp.ezfolderplayer.free.NEXT";
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                command = "com.dp.ezfolderplayer.free.PREVIOUS";
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                command = "com.dp.ezfolderplayer.free.PLAY";
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                command = "com.dp.ezfolderplayer.free.PAUSE";
                break;
        }

        if (command != null) {
            // Only the first key-down acts; key-up events and auto-repeats of a held key are
            // ignored but still aborted below.
            if (action == KeyEvent.ACTION_DOWN
                    && event.getRepeatCount() == 0) {
                if (keycode == KeyEvent.KEYCODE_HEADSETHOOK
                        || keycode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                    if (awaitingDoubleTap) {
                        clickHandler.removeMessages(1);
                        awaitingDoubleTap = false;
                        dispatchAction(context, "com.dp.ezfolderplayer.free.NEXT");
                    } else {
                        awaitingDoubleTap = true;
                        // Example: presses at 0 ms and 200 ms send NEXT; a lone press at 0 ms
                        // sends TOGGLE_PAUSE when the message fires at 300 ms.
                        clickHandler.sendMessageDelayed(clickHandler.obtainMessage(1, context), 300);
                    }
                } else {
                    dispatchAction(context, command);
                }
            }
            // Keeps lower-priority receivers of an ordered broadcast from also handling a key this
            // receiver recognises.
            if (isOrderedBroadcast()) {
                abortBroadcast();
            }
        }
    }

}
