/*
 * Replaces dialog 3 with info dialog 2 for one item without looked-up tags: it clears the owner's
 * lookup task and pending request, keeps the item's title and description, and blanks artist,
 * album, year and stream status so no earlier track's values remain.
 */
package com.mivorio.dev761171.app872583;

final class Audio447267ShowTrackInfoRunnable
    implements Runnable
{

    final Audio447267 owner;
    final AudioItem item;

    Audio447267ShowTrackInfoRunnable(Audio447267 audio447267, AudioItem audioitem)
    {
        owner = audio447267;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.clearTrackInfoTask();
        owner.clearPendingTrackInfo();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
