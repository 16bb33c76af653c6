package com.torvevio.sharohkhan;

// Told when the status of a cache item changes
public interface AudioCacheListener
{
    /**
     * Called only when an item's status actually changes; setting the same status again does not
     * call it.
     */
    void onStatusChange(String fromUri, CacheStatus status);
}
