/*
 * Callback that stores a finished lookup in the owner's track-info fields and then shows dialog 2.
 * The title and description always come from the item, and the shoutcast field is always blanked.
 * The artist, album and year are copied from the TrackInfo argument.
 */
package com.mivorio.dev761171.app872583;

final class Audio447277TrackInfoCallback implements TrackInfoCallback
{
	final Audio447277														owner;
	final AudioItem															item;
	
	Audio447277TrackInfoCallback(Audio447277 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.clearTrackInfoTask();
		
		owner.trackInfoTitle = item.title;
		
		// When the TrackInfo is null, the dialog still opens, with artist, album and year set to
		// empty strings so values from an earlier lookup do not remain.
		if(trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		
		owner.trackInfoDescription = item.description;
		
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		// Pending track info is cleared only after every field is filled, just before the dialog
		// is shown.
		owner.clearPendingTrackInfo();
		owner.showDialog(2);
	}
}
