package teldedor.classicalradio;

/**
 * The cache session of a station screen: the bound AudioCacheService. Its listener hears every
 * change of a cached item's state.
 */
public interface CacheSession {
	/**
	 * Told the item's key and its new state whenever an item's state changes.
	 */
	interface StatusChangeListener {
		void onStatusChanged(String uri, CacheItem.CacheState status);
	}
}
