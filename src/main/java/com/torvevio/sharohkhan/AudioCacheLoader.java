package com.torvevio.sharohkhan;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private cache file of the given name into a new audio cache, on a worker thread,
 * and broadcasts LOADED with the file name and the cache, or ERROR with the file name. A file that
 * doesn't exist yet loads as an empty cache.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.torvevio.sharohkhan.extra.FILENAME");
        String result = "com.torvevio.sharohkhan.AudioCacheLoader.broadcast.LOADED";
        AudioCacheMap cache = null;

        // A missing file is not an error: it loads as an empty cache, so the first run starts with
        // nothing cached.
        try (DataInputStream in = new DataInputStream(openFileInput(fileName)))
        {
            cache = AudioCacheMap.readFrom(in);
        }
        catch (FileNotFoundException e)
        {
            cache = new AudioCacheMap();
        }
        catch (IOException | IllegalArgumentException e)
        {
            // Any other read failure sends ERROR, and the AUDIO_CACHE extra is then null.
            result = "com.torvevio.sharohkhan.AudioCacheLoader.broadcast.ERROR";
        }

        Intent reply = new Intent(result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.torvevio.sharohkhan.extra.FILENAME", fileName);
        reply.putExtra("com.torvevio.sharohkhan.extra.AUDIO_CACHE", cache);
        sendBroadcast(reply);
    }
}
