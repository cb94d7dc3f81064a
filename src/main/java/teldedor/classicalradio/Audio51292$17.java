/*
 * Fills the outer Audio51292's track-info fields for one item from a TrackInfo, then removes
 * dialog 3, prepares the dialog and shows dialog 2.
 */
package teldedor.classicalradio;

final class Audio51292$17 implements TrackInfoCallback {
	final Audio51292 outer;
	final AudioItem item;

	Audio51292$17(Audio51292 paramAudio51292, AudioItem paramAudioItem)
	{
		outer = paramAudio51292;
		item = paramAudioItem;
	}

	@Override
	public void onTrackInfo(TrackInfo paramTrackInfo)
	{
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.trackInfoTitle = item.title;
		// The title and description always come from the item. With a null TrackInfo, the artist,
		// album and year fields are set to empty strings, never null.
		if (paramTrackInfo != null)
		{
			outer.trackInfoArtist = paramTrackInfo.artist;
			outer.trackInfoAlbum = paramTrackInfo.album;
			outer.trackInfoYear = paramTrackInfo.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoText();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
