/*
 * Callback that removes dialog 3, fills the activity's track-info fields from a finished lookup
 * and the item, refreshes the views and shows dialog 2.
 */
package teldedor.classicalradio;

final class Audio51291$17 implements TrackInfoTask.Callback {

  final Audio51291 outer;
  final AudioItem item;

  Audio51291$17(Audio51291 activity, AudioItem item) {
    this.outer = activity;
    this.item = item;
  }

  // Callback with the loaded track info, which may be null.

  @Override
  public final void done(String url, TrackMetadata info) {

    outer.removeDialog(3);

    outer.clearTrackInfo();

    outer.trackInfoTitle = item.title;

    // A null result blanks artist, album and year, while the title and description still come from
    // the item.
    if (info != null) {
      outer.trackInfoArtist = info.artist;
      outer.trackInfoAlbum = info.album;
      outer.trackInfoYear = info.year;
    }
    else {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }

    outer.trackInfoShoutcast = "";

    outer.trackInfoDescription = item.description;

    outer.updateTitleViews();

    outer.showingTrackInfo = true;

    outer.refreshTrackInfo();
    outer.showDialog(2);
  }
  ;

}
