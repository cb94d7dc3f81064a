/*
 * Listener that, when track info arrives, swaps dialog 3 for dialog 2 filled with the item's title
 * and description, plus artist, album and year from the received info.
 */
package teldedor.classicalradio;

final class TrackInfoReceiver implements InfoListener {
    final Audio51277 activity;
    final AudioItem item;

    TrackInfoReceiver(final Audio51277 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onInfo(final TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog, with empty strings in place of artist, album
        // and year rather than nulls.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is blanked whether or not info arrived.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
