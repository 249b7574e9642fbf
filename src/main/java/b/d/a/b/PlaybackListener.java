/*
 * Callback contract notified when playback starts and when it stops.
 */
package b.d.a.b;

public interface PlaybackListener {

    void onPlaybackStarted();

    void onPlaybackStopped();

}
