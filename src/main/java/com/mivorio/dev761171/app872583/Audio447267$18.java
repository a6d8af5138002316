package com.mivorio.dev761171.app872583;

final class Audio447267$18
    implements Runnable
{

    final Audio447267 owner;
    final AudioItem item;

    Audio447267$18(Audio447267 audio447267, AudioItem audioitem)
    {
        owner = audio447267;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio447267.access$5300(owner);
        Audio447267.access$5500(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoComment = "";
        owner.infoDescription = item.description;
        Audio447267.access$5100(owner);
        owner.infoDialogShowing = true;
        owner.showDialog(2);
    }
}
