/*
 * Four public tag strings, each left null when not read.
 */
package com.mivorio.dev761171.app872583;

/**
 * A file's tags.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
}
