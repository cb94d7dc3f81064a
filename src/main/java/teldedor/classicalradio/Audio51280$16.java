/*
 * Relays a metadata load result for one audio item back to the owning Audio51280: success forwards
 * the item and its metadata, while failure may keep the returned HTML.
 */
package teldedor.classicalradio;

final class TrackLoadCallback implements TrackMetadataLoader.LoadCallback {
    final Audio51280 owner;
    final AudioItem audioItem;

    TrackLoadCallback(Audio51280 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
	public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        Audio51280.access$3300(owner, audioItem, trackMetadata);
	}

    @Override
	public final void onLoadFailed(String receivedStreamInfoHtml, int requestedInfoType) {
        // Only info types -3 and -1 keep the HTML, and lastBadHtml holds the latest one.
        if (requestedInfoType == -3 || requestedInfoType == -1) {
            owner.lastBadHtml = receivedStreamInfoHtml;
        }
	}
}
