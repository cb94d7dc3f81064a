/*
 * Shows the track-info dialog for one item with only its title and description, blanking the other
 * fields.
 */
package teldedor.classicalradio;

final class Audio51285$18 implements Runnable
{
	final Audio51285 this$0;
	final AudioItem val$item;

	Audio51285$18(Audio51285 audio51285, AudioItem audioitem)
	{
		this$0 = audio51285;
		val$item = audioitem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Audio51285.access$5300(this$0);
		// Here access$5500 runs before the fields are set and before showingTrackInfo, unlike in
		// Audio51285$17.
		Audio51285.access$5500(this$0);
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio51285.access$5100(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
