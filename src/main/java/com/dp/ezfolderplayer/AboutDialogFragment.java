/*
 * Builds the app's about dialog: the app name plus the installed version as title, a message from
 * resources, an OK button that only dismisses, and a second button that opens a fixed web address.
 * The static create method does the building, so any Activity can show the dialog without this
 * fragment, and onCreateDialog reuses it when the fragment hosts the dialog. onStart then makes
 * links in the message text respond to taps.
 */
package com.dp.ezfolderplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.dp.ezfolderplayer.free.R;

public class AboutDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return create(getActivity());
    }

    /** The about dialog, also for screens that cannot show this fragment. */
    public static AlertDialog create(final Activity activity) {
        // packageInfo stays null if the lookup throws, and the title then gets no version suffix;
        // e.g. a versionName of 2.1 gives the suffix "v2.1".
        PackageInfo packageInfo = null;
        try {
            packageInfo = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(),
                            PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {}
        String versionName = packageInfo != null ? "v" 
                + packageInfo.versionName : "";

        return new AlertDialog.Builder(activity)
                .setIcon(R.mipmap.ic_launcher)
                .setTitle(activity.getString(R.string.app_name) + " "
                        + versionName)
                .setMessage(R.string.about_msg)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    // No action is needed here, because an AlertDialog button dismisses the dialog
                    // after its listener returns.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setNegativeButton(R.string.more_apps, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // ACTION_VIEW with an http URI lets the system choose an app that can open
                        // the address, and it is started from the activity that create captured.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("http://play.google.com/store/apps/dev?id=DEVELOPER_ID"));
                        activity.startActivity(intent);
                    }
                })
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // super.onStart shows the dialog, so its content views, including the standard message
        // TextView, exist only after that call; LinkMovementMethod makes link spans in about_msg
        // clickable.
        TextView message =
                (TextView) getDialog().findViewById(android.R.id.message);
        message.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
