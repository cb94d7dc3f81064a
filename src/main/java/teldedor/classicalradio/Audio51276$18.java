/*
 * Replaces dialog 3 with dialog 2, showing only the item's title and description and leaving the
 * other track info fields blank. The dialog is prepared before the fields are set, and the text is
 * refreshed afterwards.
 */
package teldedor.classicalradio;

final class Audio51276$18 implements Runnable {
    final Audio51276 audio;
    final AudioItem item;

    Audio51276$18(Audio51276 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
    	audio.removeDialog(3);
    	audio.clearTrackInfo();
    	audio.prepareTrackInfoDialog();
    	audio.trackInfoTitle = item.title;
    	audio.trackInfoArtist = "";
    	audio.trackInfoAlbum = "";
    	audio.trackInfoYear = "";
    	audio.trackInfoShoutcast = "";
    	audio.trackInfoDescription = item.description;
    	audio.refreshTrackInfoText();
    	audio.showingTrackInfo = true;
		audio.showDialog(2);
    }
}
