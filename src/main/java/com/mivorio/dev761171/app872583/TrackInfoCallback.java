package com.mivorio.dev761171.app872583;

/**
 * Receives a file's tags on the main thread; null when the file has none or could not be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
