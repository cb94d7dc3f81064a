/*
 * Runnable that swaps dialog 3 for dialog 2, showing only the item's title and description, with
 * artist, album, year and shoutcast set to empty strings.
 */
package teldedor.classicalradio;

final class TrackInfoFallback implements Runnable {
    final Audio51277 activity;
    final AudioItem item;

    TrackInfoFallback(final Audio51277 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        // The dialog is prepared before the fields are filled, and the views are refreshed before
        // the dialog is shown.
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
