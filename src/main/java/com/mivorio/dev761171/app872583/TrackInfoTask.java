package com.mivorio.dev761171.app872583;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A lookup of a track's information off the main thread; cancelling it stops the delivery.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Reads the tags of a file (title, artist, album, year) and hands them to the callback; null
     * when the file has none or cannot be read.
     */
    abstract static class TagTask<Source> extends TrackInfoTask<Source, TrackInfo> {

        private final TrackInfoCallback callback;

        TagTask(TrackInfoCallback callback) {
            this.callback = callback;
        }

        abstract void setSource(MediaMetadataRetriever retriever, Source source);

        /** Frees what the source holds once it has been read. */
        void close(Source source) throws IOException {
        }

        @Override
        protected TrackInfo doInBackground(Source... sources) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                setSource(retriever, sources[0]);
                TrackInfo info = new TrackInfo();
                info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                boolean none = info.title == null && info.artist == null && info.album == null && info.year == null;
                return none ? null : info;
            } catch (RuntimeException e) {
                return null;
            } finally {
                try {
                    retriever.release();
                    close(sources[0]);
                } catch (IOException | RuntimeException e) {
                    // Nothing more to free.
                }
            }
        }

        @Override
        protected void onPostExecute(TrackInfo info) {
            callback.onTrackInfo(info);
        }
    }
}
