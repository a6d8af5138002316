package com.mivorio.dev761171.app872583;

/**
 * Keeps the service and path, but the deletion outcome is used by neither.
 */
final class MergedFileDeleteCallback implements FileDeleteTask.FileDeleteCallback {
	final AudioCacheService service;
	final String path;

	MergedFileDeleteCallback(AudioCacheService service, String path) {
		this.service = service;
		this.path = path;
	}

	//the result of deleting a merged cache file is ignored
	@Override
	public final void onComplete(boolean success) {}
}
