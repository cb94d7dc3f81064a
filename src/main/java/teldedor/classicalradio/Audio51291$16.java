package teldedor.classicalradio;

final class Audio51291$16 implements StreamInfoTask.Listener {

  final Audio51291 outer;
  final AudioItem item;

  Audio51291$16(Audio51291 argOuter, AudioItem argItem) {
    outer = argOuter;
    item = argItem;
  }

  @Override
  public final void onLoaded(TrackMetadata metadata) {
    outer.showTrackInfo(item, metadata);
  }

  @Override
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
