/*
 * Takes fetched track metadata, closes dialog 3, copies the item's title and description plus the
 * metadata into the owner's fields, and then opens dialog 2.
 */
package com.mivorio.dev761171.app872583;

final class Audio447267TrackInfoCallback
    implements TrackInfoCallback
{

    final Audio447267 owner;
    final AudioItem item;

    Audio447267TrackInfoCallback(Audio447267 audio447267, AudioItem audioitem)
    {
        owner = audio447267;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.clearTrackInfoTask();
        owner.trackTitle = item.title;
        // A null result still opens dialog 2, with artist, album and year blanked so that values
        // from an earlier track are not shown.
        if(trackinfo != null)
        {
            owner.trackArtist = trackinfo.artist;
            owner.trackAlbum = trackinfo.album;
            owner.trackYear = trackinfo.year;
        } else
        {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        // The stream status is always cleared, whatever metadata arrived.
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.clearPendingTrackInfo();
        owner.showDialog(2);
    }
}
