/*
 * Starts version A's settings, folder picker and theme screens with explicit intents, and shows
 * the about dialog built by AboutDialogFragment.
 */
package com.dp.ezfolderplayer.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.dp.ezfolderplayer.AboutDialogFragment;

/** Opens version A's screens and the about dialog. */
public class ActivityLauncher {
    public static void openSettings(Activity activity) {
        activity.startActivity(new Intent(activity, SettingsActivity.class));
    }

    public static void openFolderPicker(Activity activity) {
        activity.startActivity(new Intent(activity, FolderSelectorActivity.class));
    }

    public static void openThemeSelector(Activity activity) {
        activity.startActivity(new Intent(activity, ThemeSelectorActivity.class));
    }

    /** C's about dialog, on any activity; its links are clickable. */
    public static void openAbout(Activity activity) {
        // The dialog must be shown before its message view is looked up, because an AlertDialog
        // builds its content views when first shown.
        AlertDialog dialog = AboutDialogFragment.create(activity);
        dialog.show();
        ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }
}
