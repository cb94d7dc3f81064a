/*
 * Shows the track-info dialog for an item using only its title and description, and sets the
 * artist, album, year and shoutcast fields to empty strings.
 */
package teldedor.classicalradio;

final class Audio51292$18 implements Runnable {
	final Audio51292 outer;
	final AudioItem item;

	Audio51292$18(Audio51292 Audio51292, AudioItem paramAudioItem)
	{
		outer = Audio51292;
		item = paramAudioItem;
	}

	@Override
	public void run()
	{
		outer.removeDialog(3);
		outer.clearTrackInfo();
		// prepareTrackInfoDialog runs here before the fields are filled, whereas Audio51292$17
		// calls it after updateTrackInfoText.
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoText();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
