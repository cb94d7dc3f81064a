/*
 * Removes dialog 3 and the loading indicator, then shows dialog 2 for the item with only its title
 * and description, every other track-info field set to the empty string.
 */
package teldedor.classicalradio;

final class Audio51283$18 implements Runnable {

    Audio51283$18(Audio51283 activity, AudioItem audioitem) {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio51283.dismissTrackInfoLoading(outer);
        Audio51283.refreshTrackInfoView(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio51283.updateTrackInfoFields(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final AudioItem item;
    final Audio51283 outer;
}
