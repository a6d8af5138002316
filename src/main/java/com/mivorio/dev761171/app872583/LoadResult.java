package com.mivorio.dev761171.app872583;

/**
 * A live stream's status as its SHOUTcast v1 server reports it on /7.html.
 */
public class LoadResult {

    private static final LoadResult EMPTY = new LoadResult("");

    /** Non-zero while the stream is on air. */
    public int serverStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String songTitle;

    LoadResult(String songTitle) {
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /** The one result that stands for "nothing known"; compare with ==. */
    public static LoadResult empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
