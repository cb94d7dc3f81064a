/*
 * Shows a TrackInfo result on the owner: closes dialog 3, takes title and description from the
 * item and artist, album and year from the result, then formats the text and opens dialog 2.
 */
package teldedor.classicalradio;

final class TrackInfoListener implements InfoListener {
	
	final Audio51286 owner;
	final AudioItem item;

	TrackInfoListener(Audio51286 _owner, AudioItem _item) {
		owner = _owner;
		item = _item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear= trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.formatTrackInfoText();
		owner.showingTrackInfo = true;
		owner.setLastDialogDismissTime();
		owner.showDialog(2);
	}

}
