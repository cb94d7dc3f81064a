/*
 * Fills the owner's track info fields for one audio item from a received TrackInfo, then marks
 * showingTrackInfo and shows dialog 2.
 */
package teldedor.classicalradio;

final class TrackInfoListener implements InfoListener {
    final Audio51280 owner;
    final AudioItem audioItem;

    TrackInfoListener(Audio51280 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
	public final void onTrackInfoReceived(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audio51280.access$5300(owner);
        owner.trackInfoTitle = audioItem.title;
        // A null TrackInfo still shows the dialog, with artist, album and year blanked to empty
        // strings rather than left over from an earlier track.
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
        owner.trackInfoDescription = audioItem.description;
        Audio51280.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio51280.access$5500(owner);
        owner.showDialog(2);
	}
}
