/*
 * Passes metadata fetched for the captured item on to the activity's track info display; on
 * failure codes -3 and -1 it keeps the returned text in lastBadHtml.
 */
package teldedor.classicalradio;

final class Audio51276$16 implements MetadataFetcher.Listener {
    final Audio51276 audio;
    final AudioItem item;

    Audio51276$16(Audio51276 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override // teldedor.classicalradio.MetadataFetcher.Listener
    public final void onMetadata(TrackMetadata trackMetadata) {
    	audio.showTrackInfo(item, trackMetadata);
    }

    @Override // teldedor.classicalradio.MetadataFetcher.Listener
    public final void onFailure(String result, int code) {
    	// Any other failure code is ignored.
    	if (code == -3 || code == -1) {
    		audio.lastBadHtml = result;
    	}
    }
}
