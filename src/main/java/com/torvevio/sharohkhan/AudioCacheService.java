package com.torvevio.sharohkhan;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * File downloading audio cache service. Uses AudioCacheMap to keep track of the downloaded files.
 */
public class AudioCacheService extends Service implements AudioCacheStore
{
    // Prefix of the action and broadcast names of this service
    private static final String SERVICE_NAME = "com.torvevio.sharohkhan.AudioCache";
    // SERVICE ACTIONS
    // Sent to initiate a new download.
    // you should provide the following extras:
    // "com.torvevio.sharohkhan.extra.FROM_URI" string
	// "com.torvevio.sharohkhan.extra.OVERWRITE" boolean
    // "com.torvevio.sharohkhan.extra.AUTOPLAY" boolean
    public static final String ACTION_DOWNLOAD_ITEM = SERVICE_NAME + ".action.DOWNLOAD";
    // Sent to initiate the deletion of a file.
    // you should provide (and only!) the following extras:
    // "com.torvevio.sharohkhan.extra.FROM_URI" string
    public static final String ACTION_DELETE_ITEM = SERVICE_NAME + ".action.DELETE";
    // Sent to initiate the loading of a cache of a given name
    // you should provide (and only!) the following extras:
    // "com.torvevio.sharohkhan.extra.FILENAME" string (optional, default will be used if not provided)
    public static final String ACTION_LOAD_CACHE = SERVICE_NAME + ".action.LOAD_CACHE";
    // Sent to initiate the saving of the service's cache to a file (with the given filename) on disk.
    // you should provide (and only!) the following extras:
    // "com.torvevio.sharohkhan.extra.FILENAME" string (optional, default will be used if not provided)
    public static final String ACTION_SAVE_CACHE = SERVICE_NAME + ".action.SAVE_CACHE";

	// SERVICE BROADCAST ACTIONS
	// Broadcast after the process of downloading an item starts.
    // you'll receive the following extras:
    // "com.torvevio.sharohkhan.extra.FROM_URI" string
    // "com.torvevio.sharohkhan.extra.TO_PATH" string
	public static final String BROADCAST_DOWNLOADING = SERVICE_NAME + ".broadcast.DOWNLOADING";
    // Broadcast when a download is completed.
    // you'll receive the following extras:
    // "com.torvevio.sharohkhan.extra.FROM_URI" string
    // "com.torvevio.sharohkhan.extra.TO_PATH" string
    // "com.torvevio.sharohkhan.extra.AUTOPLAY" boolean
    public static final String BROADCAST_DOWNLOADED = SERVICE_NAME + ".broadcast.DOWNLOADED";
	// You'll receive a broadcast of this kind when the file that the app is trying to download is already in the cache.
	// you'll receive the following extras:
	// "com.torvevio.sharohkhan.extra.FROM_URI" string
	// "com.torvevio.sharohkhan.extra.TO_PATH" string
	// "com.torvevio.sharohkhan.extra.AUTOPLAY" boolean
	public static final String BROADCAST_ALREADY_IN_CACHE = SERVICE_NAME + ".broadcast.ALREADY_IN_CACHE";
	// Broadcast after deleting a file
	// you'll receive the following extras:
	// "com.torvevio.sharohkhan.extra.FROM_URI" string
	// "com.torvevio.sharohkhan.extra.TO_PATH" string
	public static final String BROADCAST_DELETED = SERVICE_NAME + ".broadcast.DELETED";
	// Broadcast after successfully loading a cache from file
	// you'll receive the following extras:
	// "com.torvevio.sharohkhan.extra.FILENAME" string
	public static final String BROADCAST_CACHE_LOADED = SERVICE_NAME + ".broadcast.LOADED";
	// Broadcast after successfully saving a cache to a file
	// you'll receive the following extras:
	// "com.torvevio.sharohkhan.extra.FILENAME" string
	public static final String BROADCAST_CACHE_SAVED = SERVICE_NAME + ".broadcast.SAVED";
	// Broadcast when the loading or saving of a cache file is cancelled.
    // you'll receive the following extras:
    // "com.torvevio.sharohkhan.extra.FILENAME" string
	public static final String BROADCAST_CANCELLED = SERVICE_NAME + ".broadcast.CANCELLED";
	// Error broadcast.
    // you'll receive the following extras:
    // "com.torvevio.sharohkhan.extra.FILE" string (may be empty)
    // "com.torvevio.sharohkhan.extra.ERROR_MESSAGE" string (only if a detailed error message is available)
	public static final String BROADCAST_ERROR = SERVICE_NAME + ".broadcast.ERROR";
	// Broadcast when the status of an item changes.
	// you'll receive the following extras:
	// "com.torvevio.sharohkhan.extra.STATUS" string (string version of the status enum)
	// "com.torvevio.sharohkhan.extra.FILE" string
	public static final String BROADCAST_STATUS_CHANGE = SERVICE_NAME + ".broadcast.STATUS_CHANGE";

    // Default cache file name, used when no file name is given
    private static final String DEFAULT_CACHE_FILENAME = "com.torvevio.sharohkhan_cache.dat";

	/**
	 * Android instantiates the service through this no-argument constructor; all setup happens in
	 * onCreate.
	 */
	public AudioCacheService() { super(); }
	
	// Audio cache, map format
	AudioCacheStore cache;

    // Filename for currently loaded cache
    String loadedFile = "";
    // Queued filename for file to be loaded
    String queuedFile = "";

	// Name of the cache file currently being loaded (from disk)
	String loadingFile;
	// Are we currently loading a cache file (from disk)?
	boolean loading;

	// Name of the file the cache is currently being saved to
	String savingFile;
    // Are we currently saving the cache to disk?
    boolean saving;
	
	// Listener set through setListener
	AudioCacheListener cacheListener;

    /**
     * Created on the thread that constructs the service, so it posts to that thread's looper.
     */
    private final Handler handler = new Handler(); 
		
	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind returns a new binder wrapping this service; nothing is cached between binds.
		return new LocalBinder(this);
	}

	@Override
	public void onCreate()
	{
        // initialize our cache
        if (cache == null || cache == AudioCacheMap.EMPTY)
        {
            // Replaces a missing or shared EMPTY cache so later setters never write into the
            // shared instance.
            cache = new AudioCacheMap();
        }

		// Must run after the cache is chosen; a cache swapped in by the loader gets its own
		// listener instead.
		cache.setListener(new ServiceCacheListener(this));
		
		// register receivers (download completion, etc.)
        if (downloaderReceiver == null)
        {
            // Listens for the downloader's broadcasts; the action strings must match what
            // FileDownloader sends exactly.
            IntentFilter filter = new IntentFilter("com.torvevio.sharohkhan.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.torvevio.sharohkhan.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.torvevio.sharohkhan.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.torvevio.sharohkhan.FileDownloader.broadcast.ERROR");
            // Only broadcasts carrying the default category match; every sender in this service
            // adds CATEGORY_DEFAULT for this reason.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver(this);

            if (downloaderReceiver != null)
            {
                // The null check skips registration, so unregistering in onDestroy only happens
                // for a receiver that was registered.
                registerAppReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.torvevio.sharohkhan.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.torvevio.sharohkhan.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.torvevio.sharohkhan.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver(this);

            if (saverReceiver != null)
            {
                registerAppReceiver(saverReceiver, filter);
                // Save state is reset only when a receiver is registered, so a second onCreate
                // does not clear an in-flight save.
                this.saving = false;
                this.savingFile = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.torvevio.sharohkhan.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.torvevio.sharohkhan.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.torvevio.sharohkhan.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver(this);

            if (loaderReceiver != null)
            {
                registerAppReceiver(loaderReceiver, filter);
                // Load state is reset only when a receiver is registered, so a second onCreate
                // does not clear an in-flight load.
                this.loading = false;
                this.loadingFile = "";
            }
        }
	}

    // Receivers only listen to broadcasts sent from within this app
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        // From API 33 the receiver export flag is passed explicitly, keeping these receivers
        // private to the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy()
    {
        // Each receiver is unregistered once and nulled, so a repeated onDestroy does not
        // unregister twice.
        if (downloaderReceiver != null)
        {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // The saver receiver is gone, so no SAVED broadcast will clear these flags; they are
            // reset here instead.
            this.saving = false;
            this.savingFile = "";
        }

        if (loaderReceiver != null)
        {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            this.loading = false;
            this.loadingFile = "";
        }

        // asynchronous call, we don't have the luxury of waiting much
        startSave(this.loadedFile);

        // The listener is detached before the reference is dropped so the cache no longer calls
        // back into this service.
        if (cache != null)
        {
            cache.setListener(null);
        }

        // After this, every public accessor falls back to its empty default instead of throwing.
        cache = null;
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The intent and action are not null-checked, so a restart with a null intent or an intent
		// without an action throws here.
		final String action = intent.getAction();

		// START and SET_ITEM are accepted but do nothing; START only brings the service up.
		if (action.equals("com.torvevio.sharohkhan.AudioCache.action.START"))
		{
			// nothing to do
		}
        else if (action.equals(ACTION_SAVE_CACHE))
        {
            String toFile = intent.getStringExtra("com.torvevio.sharohkhan.extra.FILENAME");
            // A missing or empty filename falls back to the default cache file.
            if (toFile == null || toFile.length() == 0)
            {
                toFile = DEFAULT_CACHE_FILENAME;
            }

            startSave(toFile);
        }
        else if (action.equals(ACTION_LOAD_CACHE))
        {
            String fromFile = intent.getStringExtra("com.torvevio.sharohkhan.extra.FILENAME");
            if (fromFile == null || fromFile.length() == 0)
            {
                fromFile = DEFAULT_CACHE_FILENAME;
            }
            loadCache(fromFile);
        }
		else if (action.equals("com.torvevio.sharohkhan.AudioCache.action.SET_ITEM"))
		{
			// nothing to do
		}
		else if (action.equals(ACTION_DOWNLOAD_ITEM))
		{
			// URL to file that we are trying to download
			String fromUrl = intent.getStringExtra("com.torvevio.sharohkhan.extra.FROM_URI");
			// download overwrite (redownloads already downloaded file)
			boolean overwrite = intent.getBooleanExtra("com.torvevio.sharohkhan.extra.OVERWRITE", false);
			// autoplay after download finished
			boolean autoplay = intent.getBooleanExtra("com.torvevio.sharohkhan.extra.AUTOPLAY", false);

			downloadItem(fromUrl, overwrite, autoplay);
		}
		else if (action.equals(ACTION_DELETE_ITEM))
		{
			String fromUri = intent.getStringExtra("com.torvevio.sharohkhan.extra.FROM_URI");
			
			deleteItem(fromUri);
		}

		// Not sticky: after the process is killed the service is not restarted with a null intent.
		return Service.START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks for onRebind on the next bind instead of onBind.
		return true;
	}

    // ================================ CACHE SAVING/LOADING ===================================

    private void startSave(String toFile)
    {
        // Skips a save when there is no target, no cache, or a save to the same file is already
        // pending, so duplicate requests are dropped.
        if (toFile == null || toFile.length() == 0 || cache == null || toFile.equals(this.savingFile))
        {
            return;
        }

        Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        // The cast assumes the cache is an AudioCacheMap; any other AudioCacheStore throws
        // ClassCastException.
        intent.putExtra("com.torvevio.sharohkhan.extra.AUDIO_CACHE", (AudioCacheMap)cache);
        intent.putExtra("com.torvevio.sharohkhan.extra.FILENAME", toFile);

        // The flags are set before starting the saver so the saver receiver can match its reply by
        // filename.
        saving = true;
        savingFile = toFile;
        startService(intent);
    }

    /**
     * Request that the service loads (asynchronously) the cache file of the given name.
     * If no cache is loaded yet, the file is loaded right away. If another cache file is
     * loaded, the current cache is saved first and the given file is loaded afterwards.
     * @param fromFile File name
     */
    public final void requestFile(String fromFile)
    {
        if (fromFile == null || fromFile.length() == 0)
        {
            return;
        }

        // An empty loadedFile means nothing has loaded yet, so there is nothing to save first.
        if (loadedFile == null || loadedFile.length() == 0)
        {
            // load cache without waiting
            loadCache(fromFile);
        }
        else if (!fromFile.equals(loadedFile))
        {
            // Only the latest request is kept; an earlier queued file is overwritten.
            queuedFile = fromFile;
            // save the current cache; the queued file is loaded once saving ends
            startSave(this.loadedFile);
        }
        else
        {
            // Asking for the file already loaded cancels any pending queued load.
            queuedFile = "";
        }
    }

    // Load a cache file from disk into the service.
    final void loadCache(String fromFile)
    {
        // Skips when a load of the same file is already running, so repeated requests start only
        // one loader.
        if (fromFile == null || fromFile.length() == 0 || cache == null || fromFile.equals(loadingFile))
        {
            return;
        }

        Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        intent.putExtra("com.torvevio.sharohkhan.extra.FILENAME", fromFile);
        loading = true;
        loadingFile = fromFile;
        startService(intent);

        // Once the queued file's load has started, the queue entry is cleared so the saver
        // receiver does not start it again.
        if (fromFile.equals(queuedFile))
        {
            queuedFile = "";
        }
    }

    @Override
    public final CacheItem getItem(String fromUri)
    {
        // With no cache every read returns an empty default rather than null.
        return (cache != null) ? cache.getItem(fromUri) : CacheItem.empty();
    }

    @Override
    public final String getCacheDirPath()
    {
        return (cache != null) ? cache.getCacheDirPath() : "";
    }

    @Override
    public final void setListener(AudioCacheListener listener)
    {
        this.cacheListener = listener;
    }

    @Override
    public final void setItemProgress(String fromUri, int progress)
    {
        if (cache != null)
        {
            cache.setItemProgress(fromUri, progress);
        }
    }

    @Override
    public final void setItemProgressStatus(String fromUri, int progress, CacheStatus status)
	{
        if (cache != null)
        {
            cache.setItemProgressStatus(fromUri, progress, status);
        }
    }

    @Override
    public final void setItemStatus(String fromUri, CacheStatus status)
	{
        if (cache != null)
        {
            cache.setItemStatus(fromUri, status);
        }
    }

    @Override
    public final void setItemFile(String fromUri, String toPath)
    {
        if (cache != null)
        {
            cache.setItemFile(fromUri, toPath);
        }
    }

    @Override
    public final void setItemFinished(String fromUri, boolean finished)
    {
        if (cache != null)
        {
            cache.setItemFinished(fromUri, finished);
        }
    }

    @Override
    public final String getItemPath(String fromUri)
    {
        return (cache != null) ? cache.getItemPath(fromUri) : "";
    }

    @Override
    public final String getItemLocalName(String fromUri)
    {
        return (cache != null) ? cache.getItemLocalName(fromUri) : "";
    }

    @Override
    public final String createItemPath(String fromUri)
    {
        return (cache != null) ? cache.createItemPath(fromUri) : "";
    }

    @Override
    public final CacheStatus getItemStatus(String fromUri)
    {
        return (cache != null) ? cache.getItemStatus(fromUri) : CacheStatus.NONE;
    }

    @Override
    public final boolean isCached(String fromUri)
    {
        return (cache != null) ? cache.isCached(fromUri) : false;
    }

    @Override
    public final boolean hasItem(String fromUri)
    {
        return (cache != null) ? cache.hasItem(fromUri) : false;
    }

	/**
	 * Download an item into the cache
	 * @param fromUri Remote location
	 * @param overwrite if the item exists, should it be re-downloaded?
	 * @param autoplay If the item is downloaded, autoplay after
	 * @return Is the item ready to be downloaded and initiated by the service?
	 */
	public final boolean downloadItem(String fromUri, boolean overwrite, boolean autoplay)
	{
        // Returns false without broadcasting for a missing cache or URI, so callers get no event
        // in that case.
        if (cache == null || fromUri == null || fromUri.length() <= 0)
        {
            return false;
        }

		// send a broadcast if item is known to be downloaded
		if (!overwrite && cache.isCached(fromUri))
		{
            final String toPath = cache.getItemPath(fromUri);

            if (new File(toPath).exists()) // it's only in store if it's been downloaded
            {
				// If the file is gone, this branch is skipped and the item is downloaded again as
				// if not cached.
				cache.setItemStatus(fromUri, CacheStatus.READY);
				
				// Broadcast that the item is already in the cache
				Intent intent = new Intent();
				intent.setAction(BROADCAST_ALREADY_IN_CACHE);
	        	intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.torvevio.sharohkhan.extra.FROM_URI", fromUri);
				intent.putExtra("com.torvevio.sharohkhan.extra.TO_PATH", toPath);
				intent.putExtra("com.torvevio.sharohkhan.extra.AUTOPLAY", autoplay);
				sendBroadcast(intent);
				
				return true;
			}
		}

		// download item
		if (ConnectivityChecker.isConnected())
		{
			// Only when online is the item marked QUEUED; offline the method returns false and
			// leaves the status unchanged.
			cache.setItemStatus(fromUri, CacheStatus.QUEUED);
			
			// make sure cache dir exists before downloading
			new File(cache.getCacheDirPath()).mkdirs();

			// create the local path of the item and store it
			String toPath = cache.createItemPath(fromUri);
			// The path is stored before the downloader starts so the DOWNLOADED receiver finds the
			// item in the cache.
			cache.setItemFile(fromUri, toPath);

			// start downloading
			Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
			intent.putExtra("com.torvevio.sharohkhan.extra.FROM_URI", fromUri);
			intent.putExtra("com.torvevio.sharohkhan.extra.TO_PATH", cache.getItemPath(fromUri));
			intent.putExtra("com.torvevio.sharohkhan.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("com.torvevio.sharohkhan.extra.AUTOPLAY", autoplay);
			// The service already decided to download, so the downloader itself is told never to
			// overwrite.
			intent.putExtra("com.torvevio.sharohkhan.extra.OVERWRITE", false);

			// mime types that we don't accept for the downloaded file
			final String[] unacceptableMimeTypes = { "text/html" };
			// Passed as an ArrayList because putStringArrayListExtra takes no array; an HTML
			// response is rejected as not audio.
			ArrayList<String> mimeList = new ArrayList<String>();

			for (String type : unacceptableMimeTypes)
			{
				mimeList.add(type);
			}

			intent.putStringArrayListExtra("com.torvevio.sharohkhan.extra.UNACCEPTABLE_MIME_TYPES", mimeList);

			// Returns true once the downloader is started; the result arrives later through the
			// downloader receiver.
			startService(intent);

			return true;
		}

		return false;
	}

    final void broadcastLoaded(String fromFile)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CACHE_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.sharohkhan.extra.FILENAME", fromFile);
        sendBroadcast(intent);
    }

    final void broadcastSaved(String toFile)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CACHE_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.sharohkhan.extra.FILENAME", toFile);
        sendBroadcast(intent);
    }
    
    // Loading or saving of a cache file was cancelled
    final void broadcastCancelled(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.sharohkhan.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }
    
    // Error with a detailed error message
    final void broadcastError(String fromUri, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.sharohkhan.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.torvevio.sharohkhan.extra.FILE", fromUri);
        sendBroadcast(intent);
    }

    final void broadcastGenericError()
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // FILE is an empty string so receivers can tell a generic error from a file-specific one.
        intent.putExtra("com.torvevio.sharohkhan.extra.FILE", "");
        sendBroadcast(intent);
    }

    final void broadcastStatusChange(String fromUri, CacheStatus status)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.sharohkhan.extra.STATUS", status.name());
        intent.putExtra("com.torvevio.sharohkhan.extra.FILE", fromUri);
        sendBroadcast(intent);
    }
    
    final void broadcastFileError(String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.sharohkhan.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.sharohkhan.extra.FROM_URI", fromUri);
        intent.putExtra("com.torvevio.sharohkhan.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath, boolean autoplay)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.sharohkhan.extra.FROM_URI", fromUri);
        intent.putExtra("com.torvevio.sharohkhan.extra.TO_PATH", toPath);
        intent.putExtra("com.torvevio.sharohkhan.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }
    
    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.sharohkhan.extra.FROM_URI", fromUri);
        intent.putExtra("com.torvevio.sharohkhan.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }
    
    public final void cancelDownload(String fromUri)
    {
        if (cache != null && fromUri != null && fromUri.length() > 0)
        {
            CacheStatus status = cache.getItemStatus(fromUri);

            // A QUEUED or DOWNLOADING item gets a cancel request.
            if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING)
            {
                // Service intents must be explicit, so the intent names FileDownloader as well.
                Intent intent = new Intent("com.torvevio.sharohkhan.FileDownloader.action.CANCEL");
                intent.setClass(AudioCacheService.this, FileDownloader.class);
                intent.putExtra("com.torvevio.sharohkhan.extra.FROM_URI", fromUri);
                startService(intent);
            }
        }
    }

	/**
	 * Try to delete the cached file of the item with this url.
	 * NOTE: The service will just delete it without warning if it exists
	 * NOTE: you'll receive a service event if the file actually gets successfully deleted
	 * NOTE: If there is any error, you will receive an error value
	 * @param fromUri URI to delete (must have the same exact value that was added by the client)
	 * @return Is the item in the cache and handled by the service?
	 */
	public final boolean deleteItem(String fromUri)
	{
        // Deleting is refused while offline, even though only a local file is removed.
        if (cache == null || fromUri == null || fromUri.length() <= 0 || !ConnectivityChecker.isConnected())
        {
            return false;
        }

        if (cache.isCached(fromUri))
        {
            final String toPath = cache.getItemPath(fromUri);

            // only items with a local path have a file to delete
            if (toPath != null && toPath.length() > 0)
            {
                // A missing file leaves nothing to delete; the item is marked unfinished and READY
                // without a broadcast.
                if (new File(toPath).exists()) // it's only in store if it's been downloaded
                {
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.OnDeleteCompleteListener()
                    {
                        @Override
                        public void onDeleteComplete(boolean success)
                        {
                            if (success)
                            {
                                // The callback captures fromUri and toPath.
                                broadcastDeleted(fromUri, toPath);
                            }
                            else
                            {
                                broadcastError(fromUri, "FileCacheService with uri name " + fromUri + " cannot be deleted.");
                            }
                        }
                    });

                    // Deletion runs asynchronously; true means it was started, not that it
                    // succeeded.
                    deleteTask.execute(toPath);
                    return true;
                }
                else
                {
                    cache.setItemFinished(fromUri, false);
                    cache.setItemStatus(fromUri, CacheStatus.READY);
                    return true;
                }
            }

            // A cached item with no local path still reports true, with no broadcast.
            return true;
        }

        return false;
    }
    
	private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
}
