/*
 * Passes loaded metadata with its item to the owner's handleTrackMetadata, and on a load error
 * with code -1 or -3 keeps the returned HTML in lastBadHtml.
 */
package teldedor.classicalradio;

final class TrackLoadCallback implements TrackMetadataFetcher.LoadCallback {

	final AudioItem item;
	final Audio51286 owner;

	TrackLoadCallback(Audio51286 _owner, AudioItem _item) {
		owner = _owner;
		item = _item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata md) {
		owner.handleTrackMetadata(item, md);
	}

	@Override
	public final void onLoadError(String html, int response_code) {
		if (response_code == -3 || response_code == -1) {
			owner.lastBadHtml = html;
		}
	}

}
