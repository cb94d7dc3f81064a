/*
 * Shows the track info dialog for one audio item using only its title and description, with the
 * artist, album, year and shoutcast fields cleared.
 */
package teldedor.classicalradio;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio51280 owner;
    final AudioItem audioItem;

    ShowTrackInfoRunnable(Audio51280 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
	public final void run() {
        owner.removeDialog(3);
        Audio51280.access$5300(owner);
        Audio51280.access$5500(owner);
        owner.trackInfoTitle = audioItem.title;
        // No TrackInfo exists on this path, so these are blanked as in the null case of
        // TrackInfoListener.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        Audio51280.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
	}
}
