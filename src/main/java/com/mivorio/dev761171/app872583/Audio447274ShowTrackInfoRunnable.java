/*
 * Runnable that opens dialog 2 for one item using only the item's own title and description. It
 * first removes dialog 3, clears the owner's track-info task and pending state, and blanks the
 * artist, album, year and shoutcast fields. Then it resets the scroll, sets showingTrackInfo and
 * shows the dialog.
 */
package com.mivorio.dev761171.app872583;

final class Audio447274ShowTrackInfoRunnable implements Runnable
{
	final Audio447274				owner;
	final AudioItem					item;
	
	Audio447274ShowTrackInfoRunnable(Audio447274 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.clearTrackInfoTask();
		owner.clearPendingTrackInfo();

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
