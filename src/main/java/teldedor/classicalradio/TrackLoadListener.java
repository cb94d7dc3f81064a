/*
 * Passes TrackMetadataLoader results to the Audio51279 together with the AudioItem it was built
 * for. Status reports keep their text in lastBadHtml only for codes -3 and -1; all other codes are
 * ignored.
 */
package teldedor.classicalradio;

import teldedor.classicalradio.TrackMetadataLoader.Listener;

final class TrackLoadListener implements Listener {

  TrackLoadListener(Audio51279 uiMandatory, AudioItem uiLocalOnly) {
    this.audio = uiMandatory;
    item = uiLocalOnly;
  }

  @Override
  public final void onLoaded(TrackMetadata metadata) {
    audio.onTrackInfoReady(item, metadata);
  }
  
  @Override
  public final void onStatus(String string, int code) {
    if (code == -3 || code == -1) {
      audio.lastBadHtml = string;
    }
  }
  
  private final Audio51279 audio;
  private final AudioItem item;
}
