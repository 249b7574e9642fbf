/*
 * Routes clicks on seven views either to PlayerController or to the host Listener; the activity
 * forwards the player hooks here, and each one redraws through update. update reads the loaded
 * track from PlayerController, sets title, artist and both play/pause icons, and reloads the art
 * only when the track id differs from artTrackId. A Runnable on the main-thread Handler rewrites
 * the position text once a second from onResume until onPause.
 */
package com.dp.ezfolderplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.dp.ezfolderplayer.free.R;

import jp.wasabeef.glide.transformations.BlurTransformation;

/**
 * The player in the bottom sheet: collapsed, a mini player (title, artist, play/pause) whose tap
 * toggles the sheet; expanded, the album art over a blurred copy, previous, play/pause, next, the
 * position, "go to folder" and the equalizer. The host activity is its Listener.
 */
public class BottomSheetFragment extends Fragment implements View.OnClickListener {
    public interface Listener {
        /** path: the playing song's file, or null. */
        void onPathSelected(String path);

        void onToggleBottomSheet();

        void onCollapseRequested();

        void onSheetHidden();

        void onEqualizerRequested();
    }

    private Listener listener;
    private View view;
    /**
     * Id of the track whose art is shown; starting at -1 makes the first update with a track load
     * art, and play/pause redraws of the same track skip reloading it.
     */
    private long artTrackId = -1;
    private final Handler handler = new Handler();
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            MusicService service = PlayerController.service;
            // view is null before onCreateView and service is null while the service is not
            // running; the text is then left as is but the loop still reschedules.
            if (service != null && view != null) {
                ((TextView) view.findViewById(R.id.textView_position)).setText(
                        DateUtils.formatElapsedTime(service.getPosition() / 1000) + " / "
                                + DateUtils.formatElapsedTime(service.getDuration() / 1000));
            }
            // Reposts itself every time, so the loop runs until onPause removes it; e.g. 83500 ms
            // of 245000 shows "01:23 / 04:05".
            handler.postDelayed(this, 1000);
        }
    };

    public static BottomSheetFragment newInstance() {
        return new BottomSheetFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement Listener, or this cast throws ClassCastException.
        listener = (Listener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_bottom_sheet, container, false);
        for (int id : new int[] {R.id.mini_player, R.id.mini_play_pause, R.id.button_previous,
                R.id.button_play_pause, R.id.button_next, R.id.button_folder, R.id.button_equalizer}) {
            view.findViewById(id).setOnClickListener(this);
        }
        // GONE, so the button takes no space when no activity resolves the system equalizer
        // intent.
        view.findViewById(R.id.button_equalizer).setVisibility(
                PlayerController.isEqualizerAvailable(inflater.getContext()) ? View.VISIBLE : View.GONE);
        // Fills the views at once in case a track is already loaded when the view is created.
        update();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        handler.post(positionUpdater);
    }

    @Override
    public void onPause() {
        handler.removeCallbacks(positionUpdater);
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.mini_player) {
            listener.onToggleBottomSheet();
        } else if (id == R.id.button_previous) {
            PlayerController.previous();
        } else if (id == R.id.button_next) {
            PlayerController.next();
        } else if (id == R.id.button_folder) {
            TrackInfo track = PlayerController.getCurrentSource();
            listener.onPathSelected(track == null ? null : track.path);
        } else if (id == R.id.button_equalizer) {
            listener.onEqualizerRequested();
        } else {
            // The remaining ids, mini_play_pause and button_play_pause, both toggle playback.
            PlayerController.togglePlayPause();
        }
    }

    /** The mini player fades out as the sheet opens (offset 0 collapsed, 1 expanded). */
    public void onBottomSheetSlide(float slideOffset) {
        // Needs the view to exist; e.g. offset 0.25 gives alpha 0.75.
        view.findViewById(R.id.mini_player).setAlpha(1 - slideOffset);
    }

    public void onPlayerConnected() {
        update();
    }

    public void onPlaybackChanged() {
        update();
    }

    public void onPlayerPaused() {
        update();
    }

    public void onPlayerResumed() {
        update();
    }

    public void onPlayerStopped() {
        update();
        // A stop clears the track, so update returns early and the last title stays while the host
        // collapses the sheet.
        listener.onCollapseRequested();
    }

    private void update() {
        MusicService service = PlayerController.service;
        TrackInfo track = PlayerController.getCurrentSource();
        // getCurrentSource returns null without a service, so a non-null track means service below
        // is not null.
        if (view == null || track == null) {
            return;
        }
        ((TextView) view.findViewById(R.id.textView_title)).setText(track.title);
        ((TextView) view.findViewById(R.id.textView_artist)).setText(InputUtils.formatArtist(getContext(), track.artist));
        int playPause = service.isPlaying() ? R.drawable.ic_pause_white_36dp : R.drawable.ic_play_arrow_white_36dp;
        ((ImageButton) view.findViewById(R.id.mini_play_pause)).setImageResource(playPause);
        ((ImageButton) view.findViewById(R.id.button_play_pause)).setImageResource(playPause);
        if (track.id != artTrackId) {
            artTrackId = track.id;
            // getAlbumArt returns null only with no track, which the early return rules out.
            Uri art = service.getAlbumArt().uri;
            Glide.with(getActivity()).load(art).error(R.drawable.albumart_default)
                    .into((ImageView) view.findViewById(R.id.imageView_art));
            // On a load error the blurred view falls back to the blurred default art; returning
            // true there stops Glide's own error handling, while false on success lets Glide set
            // the image.
            blurred(art).listener(new RequestListener<Uri, GlideDrawable>() {
                @Override
                public boolean onException(Exception e, Uri model, Target<GlideDrawable> target, boolean first) {
                    blurred(R.drawable.albumart_default).into(target);
                    return true;
                }

                @Override
                public boolean onResourceReady(GlideDrawable resource, Uri model, Target<GlideDrawable> target,
                                               boolean fromMemoryCache, boolean first) {
                    return false;
                }
            }).into((ImageView) view.findViewById(R.id.imageView_art_blurred));
        }
    }

    /** The image of model (an album art Uri or a drawable id), blurred. */
    private <T> DrawableRequestBuilder<T> blurred(T model) {
        // Blur radius 25 through the BlurTransformation.
        return Glide.with(getActivity()).load(model).bitmapTransform(new BlurTransformation(getActivity(), 25));
    }
}
