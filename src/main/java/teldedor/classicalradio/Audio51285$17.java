/*
 * Fills the track-info fields of Audio51285 from a TrackInfo result for one item and replaces
 * dialog 3 with dialog 2.
 */
package teldedor.classicalradio;

final class Audio51285$17 implements TrackInfoCallback
{
	final Audio51285 this$0;
	final AudioItem val$item;

	Audio51285$17(Audio51285 audio51285, AudioItem audioitem)
	{
		this$0 = audio51285;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		Audio51285.access$5300(this$0);
		this$0.trackInfoTitle = val$item.title;
		// A null result still opens the dialog, with artist, album and year left blank.
		if (trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		}
		else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		// Title and description come from the item, not from the result.
		this$0.trackInfoDescription = val$item.description;
		Audio51285.access$5100(this$0);
		this$0.showingTrackInfo = true;
		Audio51285.access$5500(this$0);
		this$0.showDialog(2);
	}
}
