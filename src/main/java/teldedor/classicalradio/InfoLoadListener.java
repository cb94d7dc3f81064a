/*
 * Receives loaded track info and copies it into the track info fields of an Audio51279, taking
 * title and description from the AudioItem given at construction, then removes dialog 3 and shows
 * dialog 2. A null info blanks artist, album and year, and dialog events are off while the fields
 * change.
 */
package teldedor.classicalradio;

final class InfoLoadListener implements InfoListener {

  InfoLoadListener(Audio51279 uiMandatory, AudioItem uiLocalOnly) {
    this.audio = uiMandatory;
    item = uiLocalOnly;
  }

  @Override
  public final void onInfoLoaded(TrackInfo info) {
    audio.removeDialog(3);
    audio.disableDialogEvents();
    audio.trackInfoTitle = item.title;
    if (info != null) {
      audio.trackInfoArtist = info.artist;
      audio.trackInfoAlbum = info.album;
      audio.trackInfoYear = info.year;
    }
    else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }    
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.enableDialogEvents();
    audio.showingTrackInfo = true;
    audio.disableShowTrackInfoExceptionHandler();
    audio.showDialog(2);
  }
    
  private final Audio51279 audio;
  private final AudioItem item;
}
