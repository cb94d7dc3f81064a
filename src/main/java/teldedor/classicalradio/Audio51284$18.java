/*
 * Shows the track-info dialog with only the item's title and description after removing dialog 3.
 * Artist, album, year and the Shoutcast field are set to empty so values from an earlier track are
 * not shown.
 */
package teldedor.classicalradio;

final class Audio51284$18
  	implements Runnable
{
		@Override
		public final void run()
		{
			outerInstance.removeDialog(3); 

			
			outerInstance.trackInfoTitle
				= item.title;
			outerInstance.trackInfoArtist 
				= "";
			outerInstance.trackInfoAlbum 
				= "";
			outerInstance.trackInfoYear 
				= "";
			
			outerInstance.trackInfoShoutcast
				= "";
			
			outerInstance.trackInfoDescription
				= item.description;
			outerInstance.trackInfoScrollY = 0;
			
			outerInstance.showingTrackInfo
				= true;

			outerInstance.showDialog(2); 
			
		}
		Audio51284$18(Audio51284 activity, AudioItem item)
  		{
  			outerInstance = activity;
  			this.item = item;
  			
  		}

    private final AudioItem item;
  
    private final Audio51284  outerInstance;
  }
