/*
 * Reads tags from an asset by pointing the base tag task's media metadata retriever at the
 * descriptor's start offset and length, because an asset can sit inside a larger file; close
 * releases that descriptor.
 */
package com.mivorio.dev761171.app872583;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file and closes its descriptor.
 */
public class AssetInfoTask extends TrackInfoTask.TagTask<AssetFileDescriptor> {

    public AssetInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor file) {
        retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
    }

    @Override
    void close(AssetFileDescriptor file) throws IOException {
        file.close();
    }
}
