/*
 * Closes dialog 3 and shows dialog 2 with only the item's title and description, blanking artist,
 * album, year and the shoutcast field.
 */
package teldedor.classicalradio;

final class Audio51281$18 implements Runnable {
    final Audio51281 owner;
    final AudioItem item;

    Audio51281$18(Audio51281 audio51281, AudioItem audioItem) {
        owner = audio51281;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearDialogState();
        // Here prepareTrackInfo runs before any field is written.
        owner.prepareTrackInfo();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
