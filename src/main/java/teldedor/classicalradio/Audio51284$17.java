/*
 * Completes a track-info lookup for one AudioItem on the activity. It clears the pending lookup,
 * copies the item's title and description and the returned artist, album and year into the
 * activity's track-info fields, and marks track info as showing. A null result leaves artist,
 * album and year empty.
 */
package teldedor.classicalradio;

final class Audio51284$17
  	implements TrackInfoTask.Callback
{
		@Override
		public final void done(String url, TrackMetadata trackInfo)
		{
			// Dialog 3 is removed and the finished lookup dropped before dialog 2 is shown.
			outerInstance.removeDialog(3); 
          	outerInstance.infoTask = null;
          	outerInstance.gettingInfoItem = null;
			
			outerInstance.trackInfoTitle
				= item.title;

			if (trackInfo != null)
			{
				outerInstance.trackInfoArtist
					= trackInfo.artist;
				outerInstance.trackInfoAlbum 
					= trackInfo.album;
				outerInstance.trackInfoYear
					= trackInfo.year;
			}
			else
			{
				outerInstance.trackInfoArtist
					= "";
				outerInstance.trackInfoAlbum
					= "";
				outerInstance.trackInfoYear
					= "";
			}
			
			outerInstance.trackInfoShoutcast = "";
			
			outerInstance.trackInfoDescription
				= item.description;
			
			// The scroll position goes back to 0 so each track's info opens at the top.
			outerInstance.trackInfoScrollY = 0;
			
			outerInstance.showingTrackInfo
				= true;
			outerInstance.showDialog(2); 
			
		}
		Audio51284$17(Audio51284 activity, AudioItem item)
  		{
  			outerInstance = activity;
  			this.item = item;
  			
  		}

    private final AudioItem item;
 
    private final Audio51284  outerInstance;
  }
