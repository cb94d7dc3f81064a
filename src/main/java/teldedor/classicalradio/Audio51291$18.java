/*
 * Runnable that removes dialog 3 and shows dialog 2, filling the activity's track-info fields from
 * the item alone with all other fields blank.
 */
package teldedor.classicalradio;

final class Audio51291$18 implements Runnable {

  final Audio51291 outer;
  final AudioItem item;

  Audio51291$18(Audio51291 activity, AudioItem item) {
    this.outer = activity;
    this.item = item;
  }

  // Shows the track info dialog with only the item's own title and description.

  @Override
  public final void run() {

    outer.removeDialog(3);

    outer.clearTrackInfo();
    // Refreshes before the fields are set, unlike the lookup callback, which refreshes only after
    // filling them.
    outer.refreshTrackInfo();

    outer.trackInfoTitle = item.title;

    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";

    outer.trackInfoDescription = item.description;

    outer.updateTitleViews();
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
  ;

}
