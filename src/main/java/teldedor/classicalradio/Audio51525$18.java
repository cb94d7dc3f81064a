/*
 * Runnable that opens the track-info dialog for an item with only its title and track type,
 * leaving artist, title, album and comment empty.
 */
package teldedor.classicalradio;

final class Audio51525$18
    implements Runnable
{

    final AudioItem item;
    final Audio51525 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio51525.resetTrackInfo(activity);
        // Unlike the path in Audio51525$17, prepareTrackInfo runs here before the fields are set
        // and before showingTrackInfo becomes true.
        Audio51525.prepareTrackInfo(activity);
        Audio51525 target = activity;
        String title = item.title;
        target.dialogItemTitle = title;
        activity.dialogArtist = "";
        activity.dialogTitle = "";
        activity.dialogAlbum = "";
        activity.dialogComment = "";
        int trackType = item.trackType;
        activity.dialogTrackType = trackType;
        Audio51525.refreshTrackInfo(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio51525$18(Audio51525 owner, AudioItem audioItem)
    {
        activity = owner;
        item = audioItem;
    }
}
