/*
 * Listener that fills the activity's track-info dialog fields from a received TrackInfo and the
 * captured item, then shows dialog 2 after removing dialog 3.
 */
package teldedor.classicalradio;

final class Audio51525$17
    implements InfoListener
{

    final AudioItem item;
    final Audio51525 activity;

    @Override
    public final void onInfoReceived(TrackInfo trackinfo)
    {
        // Dialog 3 is removed first, so it is gone before dialog 2 opens at the end.
        activity.removeDialog(3);
        Audio51525.resetTrackInfo(activity);
        Audio51525 target = activity;
        AudioItem source = item;
        target.dialogItemTitle = source.title;
        // A null TrackInfo sets artist, title and album to empty strings; the comment field is
        // emptied in both cases.
        if(trackinfo != null)
        {
            Audio51525 artistTarget = activity;
            String artist = trackinfo.artist;
            artistTarget.dialogArtist = artist;
            Audio51525 titleTarget = activity;
            String title = trackinfo.title;
            titleTarget.dialogTitle = title;
            Audio51525 albumTarget = activity;
            String album = trackinfo.album;
            albumTarget.dialogAlbum = album;
        } else
        {
            activity.dialogArtist = "";
            activity.dialogTitle = "";
            activity.dialogAlbum = "";
        }
        activity.dialogComment = "";
        int trackType = item.trackType;
        activity.dialogTrackType = trackType;
        Audio51525.refreshTrackInfo(activity);
        // The flag is set before prepareTrackInfo and showDialog run, so both see it as true.
        activity.showingTrackInfo = true;
        Audio51525.prepareTrackInfo(activity);
        activity.showDialog(2);
    }

    Audio51525$17(Audio51525 owner, AudioItem audioItem)
    {
        activity = owner;
        item = audioItem;
    }
}
