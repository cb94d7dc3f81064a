/*
 * Receives the result of a track metadata load for one AudioItem and hands the metadata back to
 * the Audio51288 object it was created with.
 */
package teldedor.classicalradio;

final class Audio51288$16 implements TrackMetadataLoader.LoadCallback {
    final /* synthetic */ Audio51288 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Audio51288$16(final Audio51288 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onMetadata(final TrackMetadata trackMetadata) {
        Audio51288.access$3300(this.this$0, this.val$item, trackMetadata);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // Only error codes -3 and -1 keep the returned HTML in lastBadHtml; any other code is
        // ignored.
        if (n == -3 || n == -1) {
            this.this$0.lastBadHtml = lastBadHtml;
        }
    }
}
