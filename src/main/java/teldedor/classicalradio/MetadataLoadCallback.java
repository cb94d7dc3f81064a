/*
 * Metadata load callback that shows loaded metadata for its item through the activity, and on some
 * errors keeps the returned HTML.
 */
package teldedor.classicalradio;

final class MetadataLoadCallback implements MetadataLoader.LoadCallback {
    final Audio51277 activity;
    final AudioItem item;

    MetadataLoadCallback(final Audio51277 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(final TrackMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(final String html, final int status) {
        // Only statuses -3 and -1 store the HTML in lastBadHtml; other statuses are ignored.
        if (status == -3 ||
                status == -1) {
            activity.lastBadHtml = html;
        }
    }
}
