/*
 * Once track info arrives, closes dialog 3, fills the owner's track-info fields and shows dialog
 * 2. Title and description always come from the captured item, and the shoutcast field is always
 * cleared.
 */
package teldedor.classicalradio;

final class Audio51281$17 implements InfoListener {
    final Audio51281 owner;
    final AudioItem item;

    Audio51281$17(Audio51281 audio51281, AudioItem audioItem) {
        owner = audio51281;
        item = audioItem;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.clearDialogState();
        owner.trackInfoTitle = item.title;
        // A null TrackInfo leaves artist, album and year as empty strings rather than null.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        // Unlike Audio51281$18, prepareTrackInfo runs after the fields are filled and the showing
        // flag is set.
        owner.prepareTrackInfo();
        owner.showDialog(2);
    }
}
