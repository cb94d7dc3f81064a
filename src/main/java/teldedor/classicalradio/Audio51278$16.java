/*
 * Binds an Audio51278 to the AudioItem given at construction, so metadata that arrives later is
 * reported together with that item.
 */
package teldedor.classicalradio;

// Receives loaded stream metadata and remembers the URL of failed requests
final class Audio51278$16 implements StreamInfoTask.LoadCallback {
  final /* synthetic */ Audio51278 this$0;
  final /* synthetic */ AudioItem val$currentItem;

  Audio51278$16(Audio51278 this$0, AudioItem currentItem) {
    this.this$0 = this$0;
    this.val$currentItem = currentItem;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata trackMetadata) {
    this.this$0.onTrackInfoLoaded(this.val$currentItem, trackMetadata);
  }

  /**
   * Only result codes -3 and -1 record the URL; any other code leaves lastFailedUrl holding the
   * previous failure.
   */
  @Override
  public final void onResult(String streamURL, int result) {
    if ((result == -3) || (result == -1)) {
      this.this$0.lastFailedUrl = streamURL;
    }
  }
}
