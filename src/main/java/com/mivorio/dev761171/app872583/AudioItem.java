package com.mivorio.dev761171.app872583;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The type's name is the spelling used in the screens' track-type
 * arrays.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        /** A file under the playlist's asset folder. */
        ASSET,
        /** A file on the web, which can be downloaded to the cache. */
        REMOTE,
        /** An endless stream on the web: no duration, no seeking, no download. */
        LIVE_STREAM,
        /** A podcast feed, expanded into one remote track per episode. */
        FEED;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, "", "", Type.REMOTE);

    public String uri;
    public String title;
    public String description;
    public String artist = "";
    public String album = "";
    public String year = "";
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A shared placeholder that matches no real item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** Can be downloaded to the cache. */
    public boolean isCacheable() {
        return type == Type.REMOTE;
    }

    public boolean hasShareableUri() {
        return type != Type.ASSET && uri != null;
    }

    /** The same track: same location and kind. */
    public boolean matches(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri) && type == other.type;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.matches(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
