/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through a persisted status and local broadcasts. Every step records a
 * PlaylistStatus through setStatus, which updates the instance field and writes the preference, so
 * the static readStatus helpers can show progress to other components. A successful load or expand
 * replaces the static currentPlaylist and notifies AudioService before broadcasting, and a save
 * request writes that playlist out. A cancel intent is handled in onStartCommand on the main
 * thread: it raises the volatile cancelled flag and stops the loader and expander that the worker
 * thread is checking.
 */
package teldedor.classicalradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio51283_PlaylistManager extends IntentService
{
	/**
	 * Every action and broadcast string starts with this prefix, and getActionPrefix hands it to
	 * other classes.
	 */
	private static final String ACTION_PREFIX 
		= "teldedor.classicalradio.Audio51283.PlaylistManager.";
	
	private static final String ACTION_LOAD
		= ACTION_PREFIX + "action.LOAD";
	
	private static final String ACTION_SAVE
        = ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_EXPAND
        = ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_CANCEL
        = ACTION_PREFIX + "action.CANCEL";
    
    private static final String BROADCAST_PLAYLIST_LOADED 
    	= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    
    private static final String BROADCAST_PLAYLIST_NOT_LOADED
    	= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    
    private static final String BROADCAST_PLAYLIST_SAVED
    	= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    
    private static final String BROADCAST_PLAYLIST_EXPANDED
		= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    
    private static final String BROADCAST_ERROR
    	= ACTION_PREFIX + "broadcast.ERROR";
    	
    /**
     * Extra keys use a different prefix from ACTION_PREFIX, so senders must use these exact
     * constants.
     */
    private static final String EXTRA_FILENAME 
    	= "teldedor.classicalradio.PlaylistManager.extra.FILENAME";
    
    private static final String EXTRA_MAX_AGE_MILLISECS
    	= "teldedor.classicalradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    private static final String EXTRA_STATUS
    	= "teldedor.classicalradio.PlaylistManager.extra.STATUS";
    
    private static final String EXTRA_SAVE_AFTER_EXPANDING
    	= "teldedor.classicalradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    private static final String EXTRA_FILES_RES_ID
		= "teldedor.classicalradio.PlaylistManager.extra.FILES_RES_ID";
    
    private static final String EXTRA_TITLES_RES_ID
		= "teldedor.classicalradio.PlaylistManager.extra.TITLES_RES_ID";
    
    private static final String EXTRA_DESCRIPTIONS_RES_ID
		= "teldedor.classicalradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    private static final String EXTRA_TRACK_TYPES_RES_ID
    	= "teldedor.classicalradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    private static final String EXTRA_PLAYLIST_ID
    	= "teldedor.classicalradio.PlaylistManager.extra.PLAYLIST_ID";
    	
    /**
     * The only key written to this preferences file is STATUS_KEY, through writeStatusPref, and
     * the static status readers read it back.
     */
    private static final String SHARED_PREFERENCES_NAME
    	= "teldedor.classicalradio.Audio51283.PlaylistManager";
    
    private static final String STATUS_KEY
    	= "STATUS";
    
    /**
     * The worker thread assigns it during an expand, and onStartCommand and onDestroy read it on
     * the main thread, so it is volatile and cancellation sees the latest instance.
     */
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * onStartCommand raises it on a cancel intent, and the worker checks it after loading and
     * before expanding.
     */
    private volatile boolean cancelled;
    
    
    /**
     * Static, so it outlives a single service instance and can be reached through
     * getCurrentPlaylist and setCurrentPlaylist. A successful load or expand replaces it, and save
     * and expand read it.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Returns UNKNOWN when no status has been stored yet. Otherwise valueOf maps the stored enum
     * name from writeStatusPref back to the constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
	{
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs 
			= context.getSharedPreferences(
					SHARED_PREFERENCES_NAME, 0);
		if (prefs != null && prefs.contains(STATUS_KEY))
		{
			status 
				= PlaylistStatus.valueOf(
						prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

   
    /**
     * The value is the last status persisted by setStatus, so it can be read from any component
     * holding a context.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts here too because an expand can end in a save when SAVE_AFTER_EXPANDING is
     * set.
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING; 
    }
    
    public Audio51283_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio51283_PlaylistManager");
    }
      
    
    /**
     * Assigned in onCreate, and every broadcast helper depends on it; onHandleIntent only runs
     * after onCreate.
     */
    private LocalBroadcastManager broadcaster;

  
    /**
     * Each load and each save replaces it, and the main thread may mark it cancelled, which is why
     * it is volatile.
     */
    private volatile Playlist.PlaylistLoader loader ;
    
    
    /**
     * Holds the last value given to setStatus; the broadcasts send its name to explain how an
     * operation ended.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * A max age of 0 makes loadPlaylist skip the age check and accept a file of any age. Load
     * intents that lack this extra fall back to 24 hours in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
    	Intent intent 
    		= new Intent(ACTION_LOAD, null, context, Audio51283_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
    
    /**
     * Returns a playlist only when the file opened without cancellation or failure and passed the
     * age check; otherwise it returns null and status holds the reason. For example, with a limit
     * of 86,400,000 ms and a file stamped 90,000,000 ms ago, the age exceeds the limit, so status
     * becomes STALE and nothing is loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
            	long nowMilliseconds = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                	long ageMilliseconds = nowMilliseconds - loader.timestamp;
                	// A limit of zero or below turns the check off. A negative age means the
                	// file's timestamp is later than now, and that file is treated as stale too.
                	if (maxAgeMilliseconds > 0 && 
                			(ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds))
                	{
                		setStatus(PlaylistStatus.STALE);
                	}
                	else
                	{
                		playlist = loader.load(this);
                		setStatus(PlaylistStatus.FRESH);
                		
                		// AudioService gets the playlist here, before onHandleIntent has checked
                		// for cancellation or sent any broadcast.
                		AudioService.onPlaylistLoaded(playlist);
                	}
                }
                else if (loader.hasFailed())
                {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
            	e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Updates the field and the preference together so the broadcasts and readStatus report the
     * same state.
     */
    private void setStatus(PlaylistStatus status)
    {
    	this.status = status;
    	writeStatusPref(STATUS_KEY, status);
    }
    
    /**
     * Sends the current status name as the error reason, and adds the filename and playlist id
     * only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
        	intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistSaved(String filename)
    {
    	Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }
    
    /**
     * commit writes synchronously, so the status is stored before the worker moves on to its next
     * step.
     */
    private void writeStatusPref(String key, PlaylistStatus status)
	{
		SharedPreferences prefs 
			= getSharedPreferences(
					SHARED_PREFERENCES_NAME, 0);
		if (prefs != null)
		{
			SharedPreferences.Editor editor 
				= prefs.edit();
			
			if (editor != null)
			{
				editor.putString(key, status.name());	
				editor.commit();
			}
		}
	}
    
    public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
    
    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist)
    {
    	currentPlaylist = playlist;
    }
    
    /**
     * A null playlist, a null or empty filename, or an IOException from save ends in ERROR_SAVING
     * and an error broadcast. Success sets SAVED and broadcasts the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
    	boolean saved = false;
    	if (playlist != null && 
    			filename != null && !"".equals(filename))
    	{
	    	// SAVING is set before the new loader is created, so onDestroy leaves that loader
	    	// alone.
	    	setStatus(PlaylistStatus.SAVING);
	    	loader = new Playlist.PlaylistLoader(playlist);
	        if (loader != null)
	        {
	            try
	            {
	                loader.save(this, filename);
	                setStatus(PlaylistStatus.SAVED);
	                saved = true;
	                
	                broadcastPlaylistSaved(filename);
	            }
	            catch (IOException e)
	            {
	            	e.printStackTrace();
	            }
	        }
    	}
        if (!saved)
        {
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
        }
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        // LocalBroadcastManager delivers broadcasts only inside this app's process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    
    
    @Override
    public void onDestroy()
    {
        // Don't cancel the loader while a save is in progress.
        if (status != PlaylistStatus.SAVING &&
        		loader != null && 
        		(loader.isRunning() || loader.isPending()))
        {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && 
        		(expander.isRunning() || expander.isPending()))
        {
        	expander.cancel();
        }
        
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
    	// IntentService calls this on its single worker thread, one intent at a time, so loads,
    	// expands and saves never overlap within one service.
    	if (intent != null)
        {
            final String action = intent.getAction();
            
        	if (ACTION_LOAD.equals(action))
            {
            	// LOADING is stored before the filename is checked, so readers see the service as
            	// busy at once.
            	setStatus(PlaylistStatus.LOADING);
                final String filename 
                	= intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing, the limit defaults to 86,400,000 ms, which is 24
                // hours.
                final long maxAgeMilliseconds 
                	= intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                			24L * 3600L * 1000L);
                
                Playlist playlist = null;
                if (filename == null || "".equals(filename))
                {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }
                else
                {
                	playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    
                    // A cancellation through the flag, the loader or an expander still held from
                    // earlier replaces whatever status loadPlaylist recorded with
                    // CANCELLED_LOADING.
                    if (!cancelled && 
                    		(loader == null || !loader.isCancelled()) && 
                    		(expander == null || !expander.isCancelled()))
                    {
                    	if (playlist != null)
                    	{
	                    	// Broadcast the event
	                        Intent broadcastIntent = new Intent();
	                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        // currentPlaylist is replaced before the broadcast is sent.
	                        currentPlaylist = playlist;
	                        
	                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                        broadcaster.sendBroadcast(broadcastIntent);
                    	}
                    	else
                    	{
	                        Intent broadcastIntent = new Intent();
	                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        // status here is the reason loadPlaylist left, such as STALE,
	                        // NOT_FOUND or ERROR_LOADING.
	                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                
	                        broadcaster.sendBroadcast(broadcastIntent);
                    	}
                    }
                    else
                    {
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError(filename, null);
                    }
                }
            }
        	else if (ACTION_EXPAND.equals(action))
        	{
        		// Appends tracks from four string-array resources to the current playlist. With no
        		// current playlist, status becomes ERROR_EXPANDING and the error broadcast has no
        		// id.
        		setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = null;
        		Playlist initialPlaylist = Audio51283_PlaylistManager.currentPlaylist;
        		String playlistId = null;
        		if (initialPlaylist != null)
        		{
        			playlistId = initialPlaylist.id;
        			// A missing resource id defaults to 0, and every id is passed to
        			// getStringArray below.
        			final int additionalFilesResource
						= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        			
        			final int additionalTitlesResource
						= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        			
        			final int additionalDescriptionsResource
						= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					
					final int additionalTrackTypesResource
						= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					final String filename 
						= intent.getStringExtra(EXTRA_FILENAME);
					
					// Only an empty filename stops the save here. A null filename still gets
					// through to savePlaylist, which reports ERROR_SAVING.
					boolean saveAfterExpanding = false;
					if (!"".equals(filename) && intent.getBooleanExtra(
		            		EXTRA_SAVE_AFTER_EXPANDING, false))
		            {
		            	saveAfterExpanding = true;
		            }

	        		// A cancel that arrived before this point ends the request before any
	        		// resources are read.
	        		if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, initialPlaylist.id);
						return;
					}
					else if (initialPlaylist != null)
					{
						final Resources resources
							= getResources();
						if (resources != null)
						{
							// A new expander is kept in the field for each request so
							// onStartCommand and onDestroy can cancel it.
							expander 
								= new Playlist.PlaylistExpander(initialPlaylist.id, 
										initialPlaylist.name);
							if (expander != null)
							{
								String [] additionalFiles
									= resources.getStringArray(additionalFilesResource);
								
								String [] additionalTitles
									= resources.getStringArray(additionalTitlesResource);
								
								String [] additionalDescriptions
									= resources.getStringArray(additionalDescriptionsResource);
								
								String [] additionalTrackTypes
									= resources.getStringArray(additionalTrackTypesResource);
								
								// The expander starts from the current playlist's metadata and
								// addTracks supplies the track arrays.
								expander.date 
									= initialPlaylist.date;
								expander.author 
									= initialPlaylist.author;
								expander.description 
									= initialPlaylist.description;
								expander.version
									= initialPlaylist.version;
								playlist = expander.addTracks(additionalFiles,
											additionalTitles,
											additionalDescriptions,
											additionalTrackTypes).build();
							}
						}
					}
	        		
	        		// Cancellation is checked before the result, so a cancel during building wins
	        		// even when a playlist was produced.
	        		if (expander != null && expander.isCancelled())
	        		{
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
	        		}
	        		else if (playlist != null)
	        		{
	        			setStatus(PlaylistStatus.EXPANDED);
	        			// AudioService receives the expanded playlist;
	        			// currentPlaylist is replaced just below.
	        			AudioService.onPlaylistExpanded(playlist);
	        			
	        			if (playlist != null)
	                	{
		                    Intent broadcastIntent = new Intent();
		                    broadcastIntent.setAction(Audio51283_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    currentPlaylist = playlist;
		                    
		                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		                    broadcaster.sendBroadcast(broadcastIntent);
	                	}
	        			
	        			// The save runs after the broadcast, so SAVING and then SAVED replace the
	        			// EXPANDED status that listeners were just told about.
	        			if (saveAfterExpanding)
	        			{
	        				savePlaylist(playlist, filename);
	        			}
	        		}
	        		else
	        		{
	        			setStatus(PlaylistStatus.ERROR_EXPANDING);
	        			broadcastError(null, playlistId);
	        		}
        		}
        		else
        		{
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        		}
        	}
            else if (ACTION_SAVE.equals(action))
            {
            	// savePlaylist sets SAVING again and saves whatever currentPlaylist holds at that
            	// moment. A null playlist ends in ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	
                savePlaylist(Audio51283_PlaylistManager.currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
            	// Cancelling is handled in onStartCommand().
            }
        }
    }
    
    /**
     * Runs on the main thread as each intent arrives, before it is queued for the worker, so a
     * cancel takes effect on the running request instead of waiting behind it. The cancel intent
     * is still passed to super and later reaches onHandleIntent, where nothing happens.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	int commandResult
    		= 0;
    	
    	if (intent != null)
        {
            final String action = intent.getAction();
        	if (ACTION_CANCEL.equals(action))
        	{
        		cancelled = true;
        		if (loader != null)
        		{
        			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        		}
        		if (expander != null)
        		{
        			expander.cancel();
        		}
        		
        		// Stop the service.
        		stopSelf();
        	}
        }
    	commandResult = super.onStartCommand(intent, flags, startId);
    	
		return commandResult;
    }
}
