/*
 * Shows the current track and play state in a bottom sheet and sends its button taps either to the
 * host activity or to the media session. The host must implement BottomPlayerListener and must
 * call onConnected once its media controller is set on the activity; until then only the sheet
 * toggle and equalizer buttons act. A controller callback re-reads metadata and playback state on
 * every change through update.
 */
package com.dp.ezfolderplayer.free;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/** The player in NewFilesActivity's bottom sheet: the track, its controls, the sheet toggle, folder and equalizer. */
public class BottomPlayerFragment extends Fragment implements View.OnClickListener {
    public interface BottomPlayerListener {
        void toggleBottomSheet();
        void openEqualizer();
        void goToFolder(String path);
        boolean isEqualizerAvailable();
    }

    private BottomPlayerListener listener;
    private MediaControllerCompat controller;
    private TextView titleText;
    private TextView artistText;
    private ImageButton playPauseButton;
    private ImageButton toggleButton;

    private final MediaControllerCompat.Callback callback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            update();
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            update();
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement BottomPlayerListener, or this cast throws
        // ClassCastException.
        listener = (BottomPlayerListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_bottom_player, container, false);
        titleText = view.findViewById(R.id.textView_title);
        artistText = view.findViewById(R.id.textView_subtitle);
        playPauseButton = view.findViewById(R.id.button_play_pause);
        toggleButton = view.findViewById(R.id.button_toggle);
        for (int id : new int[] {R.id.button_toggle, R.id.button_prev, R.id.button_play_pause, R.id.button_next,
                R.id.button_folder, R.id.button_equalizer}) {
            view.findViewById(id).setOnClickListener(this);
        }
        // Reads the listener when the view is built, so the equalizer button's visibility is not
        // updated later.
        view.findViewById(R.id.button_equalizer).setVisibility(listener.isEqualizerAvailable() ? View.VISIBLE : View.GONE);
        return view;
    }

    @Override
    public void onDestroy() {
        // Without this the controller would keep calling back into a destroyed fragment.
        if (controller != null) {
            controller.unregisterCallback(callback);
        }
        super.onDestroy();
    }

    /** The activity's media controller is ready. */
    public void onConnected() {
        // A reconnect would otherwise leave the old controller's callback registered.
        if (controller != null) {
            controller.unregisterCallback(callback);
        }
        // Needs the controller already set on the activity, as BaseActivity does before its
        // connection hook.
        controller = MediaControllerCompat.getMediaController(getActivity());
        controller.registerCallback(callback);
        update();
    }

    /** The sheet moved: 0 is collapsed, 1 expanded. */
    public void onSlide(float slideOffset) {
        // Collapsed (0) gives -90 degrees, half open (0.5) gives 0, expanded (1) gives 90.
        toggleButton.setRotation(-90f + 180f * slideOffset);
    }

    private boolean isPlaying() {
        PlaybackStateCompat state = controller.getPlaybackState();
        // No playback state counts as not playing, so the button then offers play.
        return state != null && state.getState() == PlaybackStateCompat.STATE_PLAYING;
    }

    private void update() {
        MediaMetadataCompat metadata = controller.getMetadata();
        // Without metadata the previous title and subtitle stay shown.
        if (metadata != null) {
            titleText.setText(metadata.getDescription().getTitle());
            artistText.setText(metadata.getDescription().getSubtitle());
        }
        playPauseButton.setImageResource(isPlaying() ? R.drawable.ic_appwidget_pause : R.drawable.ic_appwidget_play);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.button_toggle) {
            listener.toggleBottomSheet();
        } else if (id == R.id.button_equalizer) {
            listener.openEqualizer();
        } else if (controller == null) {
            return;
        } else if (id == R.id.button_folder) {
            MediaMetadataCompat metadata = controller.getMetadata();
            // Passes the track's media id, or null when there is no metadata.
            listener.goToFolder(metadata != null ? metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) : null);
        } else if (id == R.id.button_play_pause) {
            if (isPlaying()) {
                controller.getTransportControls().pause();
            } else {
                controller.getTransportControls().play();
            }
        } else if (id == R.id.button_next) {
            controller.getTransportControls().skipToNext();
        } else {
            controller.getTransportControls().skipToPrevious();
        }
    }
}
