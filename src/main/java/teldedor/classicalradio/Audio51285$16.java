/*
 * Callback bound to one AudioItem that hands a successful stream-info load to Audio51285 through
 * access$3300 together with that item.
 */
package teldedor.classicalradio;

final class Audio51285$16 implements StreamInfoTask.LoadCallback
{
	final Audio51285 this$0;
	final AudioItem val$item;

	Audio51285$16(Audio51285 audio51285, AudioItem audioitem)
	{
		this$0 = audio51285;
		val$item = audioitem;
	}

	@Override
	public final void onLoaded(LoadResult loadresult)
	{
		Audio51285.access$3300(this$0, val$item, loadresult);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only codes -3 and -1 keep the error text in lastBadHtml; other codes are ignored.
		if (i == -3 || i == -1)
		{
			this$0.lastBadHtml = s;
		}
	}
}
