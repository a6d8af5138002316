/*
 * Switches the outer screen from its track-info progress dialog to its track-info dialog for one
 * item, without looked-up tags. Before filling the fields it clears the outer's lookup task and
 * pending request, and the showing flag is set just before the dialog opens.
 */
package com.mivorio.dev761171.app872583;

final class Audio447283ShowTrackInfoRunnable implements Runnable {

	final Audio447283 outer;

	final AudioItem item;

	Audio447283ShowTrackInfoRunnable(final Audio447283 audio447283, final AudioItem audioItem) {
		outer = audio447283;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		// Shows the same dialog as a successful lookup, but clears every field except title and
		// description.
		outer.removeDialog(Audio447283.DID_TRACK_INFO_PROGRESS);
		outer.clearTrackInfoTask();
		outer.clearPendingTrackInfo();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.resetTrackInfoScroll();
		outer.showingTrackInfo = true;
		outer.showDialog(Audio447283.DID_TRACK_INFO);
	}
}
