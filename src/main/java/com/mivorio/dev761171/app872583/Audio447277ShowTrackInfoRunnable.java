/*
 * Runnable that opens dialog 2 for one item using only the item's title and description. Before
 * that it removes dialog 3, clears the owner's track-info task and pending state, and blanks the
 * artist, album, year and shoutcast fields. It then resets the scroll and sets showingTrackInfo.
 */
package com.mivorio.dev761171.app872583;

final class Audio447277ShowTrackInfoRunnable implements Runnable
{
	final Audio447277				owner;
	final AudioItem					item;
	
	Audio447277ShowTrackInfoRunnable(Audio447277 owner, AudioItem item)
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
