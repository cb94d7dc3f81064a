/*
 * Fills an Audio51279's track info from the AudioItem alone: title and description come from the
 * item, and every other track info field is blanked. Dialog events are off while the fields
 * change, then dialog 2 is shown.
 */
package teldedor.classicalradio;

final class ShowInfoRunnable implements Runnable {

  ShowInfoRunnable(Audio51279 uiMandatory, AudioItem uiLocalOnly) {
    this.audio = uiMandatory;
    item = uiLocalOnly;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    audio.disableDialogEvents();
    audio.disableShowTrackInfoExceptionHandler();
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.enableDialogEvents();
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
  
  private final Audio51279 audio;
  private final AudioItem item;
}
