package com.torvevio.sharohkhan;

import android.os.Binder;

// Binder handed to clients that bind to the service in the same process
public class LocalBinder extends Binder
{
    public LocalBinder(AudioCacheService service)
    {
        this.service = service;
    }

    public AudioCacheService getService()
    {
        // Same-process clients call the service directly through this object.
        return service;
    }

    private final AudioCacheService service;
}
