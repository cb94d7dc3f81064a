/*
 * Fills the track-info fields of an Audio51288 for one AudioItem when track info arrives, then
 * swaps dialog 3 for dialog 2. Title and description come from the item; artist, album and year
 * come from the TrackInfo, or become empty strings when it is null.
 */
package teldedor.classicalradio;

final class Audio51288$17 implements InfoListener
{
    final Audio51288 this$0;
    final AudioItem val$item;
    
    Audio51288$17(final Audio51288 audio51288, final AudioItem audioItem) {
        this$0 = audio51288;
        val$item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this$0.removeDialog(3);
        Audio51288.access$5300(this$0);
        this$0.trackInfoTitle = val$item.title;
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The shoutcast field is cleared whether or not track info was found.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio51288.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audio51288.access$5500(this$0);
        this$0.showDialog(2);
    }
}
