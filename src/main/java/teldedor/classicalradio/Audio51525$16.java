/*
 * Callback for one item's stream-info load: on success it passes the metadata to the activity's
 * track-info display.
 */
package teldedor.classicalradio;

final class Audio51525$16
    implements StreamInfoTask.LoadCallback
{

    final Audio51525 activity;
    final AudioItem item;

    @Override
    public final void onLoaded(TrackMetadata trackmetadata)
    {
        Audio51525.showTrackInfo(activity, item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 record the message; other errors are ignored.
        if(i == -3 || i == -1)
            activity.lastErrorMessage = s;
    }

    Audio51525$16(Audio51525 owner, AudioItem audioItem)
    {
        activity = owner;
        item = audioItem;
    }
}
