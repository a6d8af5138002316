/*
 * Forwards each lookup result for one AudioItem to its owning Audio447274 through showStreamInfo,
 * and records the HTML from status callbacks in the owner's lastBadHtml only for codes -3 and -1.
 */
package com.mivorio.dev761171.app872583;

final class Audio447274LookupListener implements HtmlInfoTask.StatusListener
{
	final Audio447274						owner;
	final AudioItem							item;
	
	Audio447274LookupListener(Audio447274 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(LoadResult lookupResult)
	{
		owner.showStreamInfo(item, lookupResult);
	}

	@Override
	public final void onStatus(String html, int code)
	{
		if(code == -3 || code == -1)	// Keep the HTML only for the results -3 and -1
		{
			owner.lastBadHtml = html;
		}

	}
}
