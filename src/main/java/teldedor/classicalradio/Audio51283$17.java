/*
 * On receiving track info, removes managed dialog 3 and the loading indicator, fills the
 * activity's track-info fields and shows dialog 2.
 */
package teldedor.classicalradio;

final class Audio51283$17 implements InfoListener {

    Audio51283$17(Audio51283 activity, AudioItem audioitem) {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onInfoReceived(TrackInfo info) {
        outer.removeDialog(3);
        Audio51283.dismissTrackInfoLoading(outer);
        outer.trackInfoTitle = item.title;
        // A null info blanks artist, album and year; title and description always come from the
        // item, and the shoutcast field is always empty.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio51283.updateTrackInfoFields(outer);
        // All fields are set before showDialog runs.
        outer.showingTrackInfo = true;
        Audio51283.refreshTrackInfoView(outer);
        outer.showDialog(2);
    }

    final AudioItem item;
    final Audio51283 outer;
}
