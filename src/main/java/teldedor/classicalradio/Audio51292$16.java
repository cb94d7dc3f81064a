/*
 * Callback for a StreamInfoTask tied to one AudioItem: it passes the load result to
 * outer.showTrackInfo, and for response codes -3 and -1 it keeps the raw response in
 * outer.lastBadHtml.
 */
package teldedor.classicalradio;

final class Audio51292$16 implements StreamInfoTask.LoadCallback {
	final AudioItem item;
	final Audio51292 outer;

	Audio51292$16(Audio51292 Audio51292, AudioItem paramAudioItem)
	{
		outer = Audio51292;
		item = paramAudioItem;
	}

	@Override
	public void onResponse(String paramString, int paramInt)
	{
		if ((paramInt == -3) || (paramInt == -1))
			outer.lastBadHtml = paramString;
	}

	@Override
	public void onLoaded(LoadResult paramLoadResult)
	{
		outer.showTrackInfo(item, paramLoadResult);
	}
}
