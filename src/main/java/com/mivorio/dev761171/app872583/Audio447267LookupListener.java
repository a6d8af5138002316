package com.mivorio.dev761171.app872583;

final class Audio447267LookupListener
    implements HtmlInfoTask.StatusListener
{

    final Audio447267 owner;
    final AudioItem item;

    Audio447267LookupListener(Audio447267 audio447267, AudioItem audioitem)
    {
        owner = audio447267;
        item = audioitem;
    }

    @Override
    public final void onResult(LoadResult loadresult)
    {
        owner.showTrackInfo(item, loadresult);
    }

    @Override
    public final void onStatus(String html, int code)
    {
        // Only codes -3 and -1 update the owner's last bad stream. Other codes are ignored.
        if(code == -3 || code == -1)
            owner.lastBadHtml = html;
    }
}
