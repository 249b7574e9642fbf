package com.dp.ezfolderplayer.free;

import android.os.RemoteException;

/** What version A's screens ask MusicService through MediaUtils.service. */
public interface IMusicService {
    boolean isPlaying() throws RemoteException;

    /** -1 when nothing is queued. */
    long getAudioId() throws RemoteException;

    String getTitle() throws RemoteException;

    String getArtist() throws RemoteException;

    String getAlbum() throws RemoteException;

    long getAlbumId() throws RemoteException;

    /** PlaybackStateCompat.STATE_NONE with nothing queued, else STATE_PAUSED or STATE_PLAYING. */
    int getPlaybackState() throws RemoteException;

    /** Milliseconds. */
    int getPosition() throws RemoteException;

    int getDuration() throws RemoteException;
}
