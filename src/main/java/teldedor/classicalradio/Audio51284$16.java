package teldedor.classicalradio;

/**
 * Listener for one item's stream info lookup; metadata is forwarded together with that item.
 */
final class Audio51284$16
  	implements StreamInfoTask.Listener
{
		@Override
		public final void onMetadata(TrackMetadata trackMetadata)
		{
			outerInstance.onTrackMetadata(item, trackMetadata);
			
		}

		@Override
		public final void onError(String error, int status)
		{
			// Only statuses -3 and -1 keep the error text in lastBadHtml; other errors are
			// ignored.
			if (status == -3 || 
					status == -1)
			{
				outerInstance.lastBadHtml = error;
				
			}
		}
		Audio51284$16(Audio51284 paramAudio51284, AudioItem paramAudioItem)
  		{
  			outerInstance = paramAudio51284;
  			item = paramAudioItem;
  			
  		}

    private final AudioItem item;

    private final Audio51284  outerInstance;
  }
