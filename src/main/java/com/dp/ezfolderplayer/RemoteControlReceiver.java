package com.dp.ezfolderplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Takes the widgets' and the media buttons' commands ("com.dp.ezfolderplayer.free." PREVIOUS,
 * TOGGLE_PAUSE, NEXT, TOGGLE_SHUFFLE, CYCLE_REPEAT, STOP, PLAY, PAUSE) to MusicService.
 */
public class RemoteControlReceiver extends BroadcastReceiver {
    public static void sendCommand(Context context, String action) {
        context.startService(new Intent(context, MusicService.class).setAction(action));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        sendCommand(context, intent.getAction());
    }
}
