package com.mivorio.dev761171.app872583;

final class Audio447267$17
    implements MetadataCallback
{

    final Audio447267 owner;
    final AudioItem item;

    Audio447267$17(Audio447267 audio447267, AudioItem audioitem)
    {
        owner = audio447267;
        item = audioitem;
    }

    /**
     * Replaces dialog 3 with info dialog 2. A null trackinfo still shows the title and
     * description, with artist, album and year blank.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        Audio447267.access$5300(owner);
        owner.infoTitle = item.title;
        if(trackinfo != null)
        {
            owner.infoArtist = trackinfo.artist;
            owner.infoAlbum = trackinfo.album;
            owner.infoYear = trackinfo.year;
        } else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        // The comment is always cleared, whatever metadata arrived.
        owner.infoComment = "";
        owner.infoDescription = item.description;
        Audio447267.access$5100(owner);
        // The flag is set before showDialog(2) is called.
        owner.infoDialogShowing = true;
        Audio447267.access$5500(owner);
        owner.showDialog(2);
    }
}
