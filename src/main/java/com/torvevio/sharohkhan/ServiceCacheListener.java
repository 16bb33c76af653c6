package com.torvevio.sharohkhan;

// Passes the cache's status changes on to the service's clients: as a broadcast, and to the
// listener set through AudioCacheService.setListener
public class ServiceCacheListener implements AudioCacheListener
{
    public ServiceCacheListener(AudioCacheService service)
    {
        this.service = service;
    }

    @Override
    public void onStatusChange(String fromUri, CacheStatus status)
    {
        // Both run on the thread that changed the status, the broadcast first.
        service.broadcastStatusChange(fromUri, status);

        // Read on every change, so setting or clearing cacheListener takes effect for the next
        // change.
        if (service.cacheListener != null)
        {
            service.cacheListener.onStatusChange(fromUri, status);
        }
    }

    final AudioCacheService service;
}
