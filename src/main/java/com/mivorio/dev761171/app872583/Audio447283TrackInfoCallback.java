/*
 * Takes looked-up track details for one audio item, closes the progress dialog, clears the task,
 * fills the outer object's track info fields, then shows the track info dialog.
 */
package com.mivorio.dev761171.app872583;

final class Audio447283TrackInfoCallback implements TrackInfoCallback {

	final Audio447283 outer;

	final AudioItem item;

	Audio447283TrackInfoCallback(final Audio447283 audio447283, final AudioItem audioItem) {
		outer = audio447283;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		outer.removeDialog(Audio447283.DID_TRACK_INFO_PROGRESS);
		outer.clearTrackInfoTask();
		outer.trackInfoTitle = item.title;
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.resetTrackInfoScroll();
		outer.showingTrackInfo = true;
		outer.clearPendingTrackInfo();
		outer.showDialog(Audio447283.DID_TRACK_INFO);
	}
}
