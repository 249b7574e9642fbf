package com.dp.ezfolderplayer;

import android.app.Activity;
import android.content.Context;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.dp.ezfolderplayer.free.R;

public class InputUtils {
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** The artist, or the localized "unknown" for the MediaStore's "&lt;unknown&gt;" or none. */
    public static String formatArtist(Context context, String artist) {
        return orUnknown(context, artist, R.string.unknown_artist_name);
    }

    public static String formatAlbum(Context context, String album) {
        return orUnknown(context, album, R.string.unknown_album_name);
    }

    private static String orUnknown(Context context, String value, int unknownRes) {
        return value == null || MediaStore.UNKNOWN_STRING.equals(value) ? context.getString(unknownRes) : value;
    }

    /** Hides the keyboard from view's window; with a null view, from the focused view's or the activity's. */
    public static void hideSoftKeyboard(Activity activity, View view) {
        if (view == null) {
            view = activity.getCurrentFocus() != null ? activity.getCurrentFocus() : activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
