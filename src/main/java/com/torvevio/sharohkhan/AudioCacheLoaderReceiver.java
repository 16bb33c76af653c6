/*
 * Receives the cache loader's LOADED, CANCELLED and ERROR broadcasts and applies them to the
 * owning AudioCacheService's shared fields. Each branch first drops broadcasts whose file name
 * differs from service.loadingFile. A matching broadcast sends a client broadcast, then clears
 * loading and loadingFile.
 */
package com.torvevio.sharohkhan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// This service's event receiver for cache loader events (received as broadcasts)
public class AudioCacheLoaderReceiver extends BroadcastReceiver
{
    public AudioCacheLoaderReceiver(AudioCacheService service)
    {
        super();
        this.service = service;
    }
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        final String action = intent.getAction();
        
        if ("com.torvevio.sharohkhan.AudioCacheLoader.broadcast.LOADED".equals(action))
        {
            String fromFile = intent.getStringExtra("com.torvevio.sharohkhan.extra.FILENAME");

            // A mismatch leaves all state untouched: with loadingFile "b.dat", a LOADED for
            // "a.dat" is ignored.
            if (fromFile == null || !fromFile.equals(service.loadingFile))
            {
                return;
            }

            service.loadedFile = fromFile;
            service.cache = (AudioCacheMap) intent.getParcelableExtra(
                    "com.torvevio.sharohkhan.extra.AUDIO_CACHE");
            // just loaded queued cache; don't do it again
            if (fromFile.equals(service.queuedFile))
            {
                service.queuedFile = "";
            }
            // The new map replaces the previous map object, so the listener attached in onCreate
            // no longer applies and one is set here.
            service.cache.setListener(new LoaderCacheListener(
                    AudioCacheLoaderReceiver.this));
            // broadcast to client (if it's listening)
            service.broadcastLoaded(fromFile);
            // reset passive loading indicators
            service.loading = false;
            // loadCache refuses a name equal to loadingFile, so clearing it lets the same file be
            // loaded again later.
            service.loadingFile = "";
        }
        else if ("com.torvevio.sharohkhan.AudioCacheLoader.broadcast.CANCELLED".equals(action))
        {
            String fromFile = intent.getStringExtra("com.torvevio.sharohkhan.extra.FILENAME");

            if (fromFile == null || !fromFile.equals(service.loadingFile))
            {
                return;
            }

            service.broadcastCancelled(fromFile);
            // reset passive loading indicators
            service.loading = false;
            service.loadingFile = "";
        }
        else if ("com.torvevio.sharohkhan.AudioCacheLoader.broadcast.ERROR".equals(action))
        {
            String fromFile = intent.getStringExtra("com.torvevio.sharohkhan.extra.FILENAME");

            if (fromFile == null || !fromFile.equals(service.loadingFile))
            {
                return;
            }

            // Clients get only the generic error here, with an empty file name rather than
            // fromFile.
            service.broadcastGenericError();
            // reset passive loading indicators
            service.loading = false;
            service.loadingFile = "";
        }
    }
    
    /**
     * Service whose fields every branch reads and writes, set once in the constructor.
     */
    final AudioCacheService service;
}
