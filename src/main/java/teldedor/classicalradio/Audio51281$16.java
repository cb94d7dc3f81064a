/*
 * Forwards loaded metadata to the owner's showTrackInfo for the captured item; on error, only
 * codes -3 and -1 store the message in lastBadHtml, and any other code is ignored.
 */
package teldedor.classicalradio;

final class Audio51281$16 implements StreamInfoTask.LoadCallback {
    final Audio51281 owner;
    final AudioItem item;

    Audio51281$16(Audio51281 audio51281, AudioItem audioItem) {
        owner = audio51281;
        item = audioItem;
    }

    @Override
    public final void onLoaded(TrackMetadata trackmetadata) {
        owner.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i) {
        if (i == -3 || i == -1) {
            owner.lastBadHtml = s;
        }
    }
}
