/*
 * Fills the owning Audio51278's track info fields from a TrackInfo result and the captured item,
 * then removes dialog 3 and shows dialog 2.
 */
package teldedor.classicalradio;

// Shows the track info dialog once the track details have arrived.
final class Audio51278$17 implements InfoListener {
  final /* synthetic */ Audio51278 this$0;
  final /* synthetic */ AudioItem val$ci;

  Audio51278$17(Audio51278 this$0, AudioItem ci) {
    this.this$0 = this$0;
    this.val$ci = ci;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.this$0.removeDialog(3);
    this.this$0.clearLoadingState();
    this.this$0.trackInfoTitle = this.val$ci.title;
    // A null result blanks artist, album and year, but title and description still come from the
    // item, so the dialog is shown either way.
    if (trackInfo != null) {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    } else {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$ci.description;
    // The fields are all set before updateTrackInfoViews so the views read the new values, and
    // showDialog comes last.
    this.this$0.updateTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    this.this$0.refreshTrackInfoPanel();
    this.this$0.showDialog(2);
  }
}
