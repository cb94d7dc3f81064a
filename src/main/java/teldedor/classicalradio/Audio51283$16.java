/*
 * Hands loaded track metadata, with the stored activity and item, to
 * Audio51283.showTrackInfoDialog; on error code -3 or -1 it stores the media URL in the activity's
 * lastBadHtml.
 */
package teldedor.classicalradio;

final class Audio51283$16 implements StreamInfoTask.Listener {

    Audio51283$16(Audio51283 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackLoaded(TrackMetadata metadata) {
        Audio51283.showTrackInfoDialog(outer, item, metadata);
    }

    @Override
    public final void onTrackError(String mediaUrl, int errorCode) {
        // Any other error code is ignored.
        switch (errorCode) {
            case -3:
            case -1:
                outer.lastBadHtml = mediaUrl;
                break;
        }
    }

    final AudioItem item;
    final Audio51283 outer;
}
