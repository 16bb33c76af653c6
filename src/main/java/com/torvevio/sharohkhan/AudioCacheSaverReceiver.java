package com.torvevio.sharohkhan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// This service's event receiver for cache saver events (received as broadcasts)
public class AudioCacheSaverReceiver extends BroadcastReceiver
{
    /**
     * Shares the service's fields with AudioCacheLoaderReceiver: a load started here finishes
     * there, which also clears queuedFile.
     */
    public AudioCacheSaverReceiver(AudioCacheService service)
    {
        super();
        this.service = service;
    }
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        final String action = intent.getAction();
        
        // Every branch acts only on the reply naming service.savingFile, then clears the saving
        // state and starts any queued load.
        if ("com.torvevio.sharohkhan.AudioCacheSaver.broadcast.SAVED".equals(action))
        {
            String fromFile = intent.getStringExtra("com.torvevio.sharohkhan.extra.FILENAME");

            // Replies for any file other than the pending save are ignored and do not start the
            // queued load.
            if (fromFile == null || !fromFile.equals(service.savingFile))
            {
                return;
            }

            // broadcast to client (if it's listening)
            service.broadcastSaved(fromFile);
            // reset passive saving indicators
            service.saving = false;
            // savingFile is cleared before the queued load so a later save of the same file is not
            // dropped as a duplicate.
            service.savingFile = "";
            // if we have a queued loading item, execute it immediately
            if (service.queuedFile != null && service.queuedFile.length() > 0)
            {
                // loadCache clears queuedFile itself; the clear below also covers a load skipped
                // as a duplicate.
                service.loadCache(service.queuedFile);
                service.queuedFile = "";
            }
        }
        else if ("com.torvevio.sharohkhan.AudioCacheSaver.broadcast.CANCELLED".equals(action))
        {
            String fromFile = intent.getStringExtra("com.torvevio.sharohkhan.extra.FILENAME");

            // Same match as SAVED, so a cancel for another file leaves the saving state alone.
            if (fromFile == null || !fromFile.equals(service.savingFile))
            {
                return;
            }

            // A cancel is reported with its file name; an error is reported without one.
            service.broadcastCancelled(fromFile);
            // reset passive saving indicators
            service.saving = false;
            // Cleared before the queued load starts, as in SAVED.
            service.savingFile = "";
            // if we have a queued loading item, execute it immediately
            if (service.queuedFile != null && service.queuedFile.length() > 0)
            {
                // A cancelled save still starts the queued load, so the cache being replaced may
                // not have been written.
                service.loadCache(service.queuedFile);
                service.queuedFile = "";
            }
        }
        else if ("com.torvevio.sharohkhan.AudioCacheSaver.broadcast.ERROR".equals(action))
        {
            String fromFile = intent.getStringExtra("com.torvevio.sharohkhan.extra.FILENAME");

            // The error broadcast names no file, but the reply is still matched by its file.
            if (fromFile == null || !fromFile.equals(service.savingFile))
            {
                return;
            }

            service.broadcastGenericError();
            // reset passive saving indicators
            service.saving = false;
            service.savingFile = "";
            // if we have a queued loading item, execute it immediately
            if (service.queuedFile != null && service.queuedFile.length() > 0)
            {
                // The queued load also runs after a failed save, dropping unsaved changes to the
                // current cache.
                service.loadCache(service.queuedFile);
                service.queuedFile = "";
            }
        }
    }
    
    final AudioCacheService service;
}
