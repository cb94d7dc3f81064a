/*
 * Fills the owner's track info from the item's title and description only, blanking artist, album,
 * year and shoutcast, then formats it and swaps dialog 3 for dialog 2.
 */
package teldedor.classicalradio;

final class TrackInfoFallback2 implements Runnable {

	final Audio51286 owner;
	final AudioItem item;

	TrackInfoFallback2(Audio51286 _owner, AudioItem _item) {
		owner = _owner;
		item = _item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.setLastDialogDismissTime();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.formatTrackInfoText();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
