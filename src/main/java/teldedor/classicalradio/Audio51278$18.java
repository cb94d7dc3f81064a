/*
 * Does the same work as the TrackInfo listener without any looked-up details. Unlike that
 * listener, it refreshes the panel before the fields are filled and before showingTrackInfo
 * becomes true.
 */
package teldedor.classicalradio;

// Shows the track info dialog with only the item's own title and description.
final class Audio51278$18 implements Runnable {
  final /* synthetic */ Audio51278 this$0;
  final /* synthetic */ AudioItem val$ci;

  Audio51278$18(Audio51278 this$0, AudioItem ci) {
    this.this$0 = this$0;
    this.val$ci = ci;
  }

  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    this.this$0.clearLoadingState();
    this.this$0.refreshTrackInfoPanel();
    this.this$0.trackInfoTitle = this.val$ci.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$ci.description;
    this.this$0.updateTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
