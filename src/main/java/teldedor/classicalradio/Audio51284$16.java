package teldedor.classicalradio;

/**
 * Listener for one item's stream info lookup; metadata is forwarded together with that item.
 */
final class Audio51284$16
  	implements TrackInfoTask.Callback
{
		@Override
		public final void done(String url, TrackMetadata trackMetadata)
		{
			// The empty result is the lookup's error, whose code the task keeps.
			if (trackMetadata == TrackMetadata.empty())
			{
				onError(url, ((StreamMetadataTask) outerInstance.infoTask).error);
			}
			outerInstance.showTrackInfo(item, trackMetadata);
			
		}

		public final void onError(String url, int status)
		{
			// Only statuses -3 and -1 keep the failed URL in lastBadHtml; other errors are
			// ignored.
			if (status == -3 || 
					status == -1)
			{
				outerInstance.lastBadHtml = url;
				
			}
		}
		Audio51284$16(Audio51284 activity, AudioItem item)
  		{
  			outerInstance = activity;
  			this.item = item;
  			
  		}

    private final AudioItem item;

    private final Audio51284  outerInstance;
  }
