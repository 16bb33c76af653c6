package com.torvevio.sharohkhan;

// Status of an item in the audio cache
public enum CacheStatus
{
    /**
     * Written by name in cache files, so renaming a constant breaks reading them.
     */
    NONE,
    QUEUED,
    DOWNLOADING,
    DOWNLOADED,
    CANCELLED,
    ERROR,
    READY
}
