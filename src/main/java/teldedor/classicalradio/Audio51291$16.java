package teldedor.classicalradio;

final class Audio51291$16 implements TrackInfoTask.Callback {

  final Audio51291 outer;
  final AudioItem item;

  Audio51291$16(Audio51291 activity, AudioItem item) {
    outer = activity;
    this.item = item;
  }

  @Override
  public final void done(String url, TrackMetadata metadata) {
    // The empty result is the lookup's error, whose code the task keeps.
    if (metadata == TrackMetadata.empty()) {
      onError(url, ((StreamMetadataTask)outer.infoTask).error);
    }
    outer.showTrackInfo(item, metadata);
  }

  public final void onError(String url, int status) {
    // Keep the url for these error codes.
    if (status == -3 ||
      status == -1)
    {
      outer.lastBadHtml = url;
    }
    return;
  }

}
