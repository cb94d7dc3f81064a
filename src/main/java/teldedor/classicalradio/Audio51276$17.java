/*
 * On receiving track info, replaces dialog 3 with dialog 2, filled from the item's title and
 * description and from the info's artist, album and year. The info fields are blanked when no info
 * arrived.
 */
package teldedor.classicalradio;

final class Audio51276$17 implements InfoListener {
    final Audio51276 audio;
    final AudioItem item;

    Audio51276$17(Audio51276 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
    	// The text is refreshed and the dialog prepared before showDialog, so the dialog opens
    	// already filled.
    	audio.refreshTrackInfoText();
    	audio.showingTrackInfo = true;
    	audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
