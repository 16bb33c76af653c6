package com.torvevio.sharohkhan;

// One item of the audio cache
public class CacheItem
{
    // Local path of the downloaded file
    public String path = "";
    /**
     * New items are NONE, with progress 0 and not finished, the same as getItem returns for absent
     * URIs.
     */
    public CacheStatus status = CacheStatus.NONE;
    // Download progress
    public int progress;
    // Has the file been downloaded whole?
    public boolean finished;

    // An item that isn't in the cache
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
