package teldedor.classicalradio;

final class Audio51291$16 implements TrackInfoTask.Callback {

  final Audio51291 outer;
  final AudioItem item;

  Audio51291$16(Audio51291 argOuter, AudioItem argItem) {
    outer = argOuter;
    item = argItem;
  }

  @Override
  public final void done(String url, TrackMetadata metadata) {
    // The empty result is the lookup's error, whose code the task keeps.
    if (metadata == TrackMetadata.empty()) {
      onError(url, ((StreamMetadataTask)outer.infoTask).error);
    }
    outer.showTrackInfo(item, metadata);
  }

  public final void onError(String html, int positionRequested) {
    // Keep the html for these error codes.
    if (positionRequested == -3 ||
      positionRequested == -1)
    {
      outer.lastBadHtml = html;
    }
    return;
  }

}
