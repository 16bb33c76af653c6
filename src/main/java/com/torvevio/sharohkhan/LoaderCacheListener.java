package com.torvevio.sharohkhan;

// Listener of a cache that the loader swapped into the service
public class LoaderCacheListener extends ServiceCacheListener
{
    public LoaderCacheListener(AudioCacheLoaderReceiver receiver)
    {
        // Acts exactly as a ServiceCacheListener for the service the receiver belongs to.
        super(receiver.service);
    }
}
