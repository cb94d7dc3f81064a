/*
 * Shows dialog 2 for one AudioItem with no looked-up info: title and description come from the
 * item and every other track-info field is emptied.
 */
package teldedor.classicalradio;

final class Audio51288$18 implements Runnable
{
    final Audio51288 this$0;
    final AudioItem val$item;
    
    Audio51288$18(final Audio51288 audio51288, final AudioItem audioItem) {
        this$0 = audio51288;
        val$item = audioItem;
    }
    
    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio51288.access$5300(this$0);
        // Unlike the listener in Audio51288$17, this calls access$5500 before the fields are set.
        Audio51288.access$5500(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio51288.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
