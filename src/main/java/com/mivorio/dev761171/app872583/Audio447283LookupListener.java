/*
 * Passes one lookup's callbacks for a single audio item to the outer object: each result is shown
 * for that item, and only the two listed codes overwrite its lastBadHtml.
 */
package com.mivorio.dev761171.app872583;

final class Audio447283LookupListener implements HtmlInfoTask.StatusListener {

	final Audio447283 outer;

	final AudioItem item;

	Audio447283LookupListener(final Audio447283 audio447283, final AudioItem audioItem) {
		outer = audio447283;
		this.item = audioItem;
	}

	@Override
	public final void onResult(final LoadResult trackInfo) {
		outer.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onStatus(final String html, final int responseCode) {
		// The raw response is only kept for the error codes -3 and -1
		if (responseCode != -3 && responseCode != -1) {
			return;
		}
		outer.lastBadHtml = html;
	}
}
