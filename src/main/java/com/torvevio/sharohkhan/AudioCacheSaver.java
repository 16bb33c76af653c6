package com.torvevio.sharohkhan;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes an audio cache to the app's private file of the given name, on a worker thread, and
 * broadcasts SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.torvevio.sharohkhan.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.torvevio.sharohkhan.extra.AUDIO_CACHE");
        String result = "com.torvevio.sharohkhan.AudioCacheSaver.broadcast.SAVED";

        // MODE_PRIVATE replaces the file's earlier contents, so a write that fails partway leaves
        // only part of the cache and sends ERROR.
        try (DataOutputStream out = new DataOutputStream(openFileOutput(fileName, Context.MODE_PRIVATE)))
        {
            cache.writeTo(out);
        }
        catch (IOException | IllegalArgumentException e)
        {
            result = "com.torvevio.sharohkhan.AudioCacheSaver.broadcast.ERROR";
        }

        // The file name is echoed so the receiver can match the reply to its pending save.
        Intent reply = new Intent(result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.torvevio.sharohkhan.extra.FILENAME", fileName);
        sendBroadcast(reply);
    }
}
