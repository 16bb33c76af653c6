package com.torvevio.sharohkhan;

// An audio cache: items keyed by the URI they are downloaded from
public interface AudioCacheStore
{
    /**
     * In AudioCacheMap this never returns null; an absent URI gives an empty item that is not
     * stored.
     */
    CacheItem getItem(String fromUri);

    // Folder the downloaded files are kept in
    String getCacheDirPath();

    /**
     * A single listener; setting another one replaces the first.
     */
    void setListener(AudioCacheListener listener);

    /**
     * In AudioCacheMap the setters add the item if it is absent.
     */
    void setItemProgress(String fromUri, int progress);

    void setItemProgressStatus(String fromUri, int progress, CacheStatus status);

    void setItemStatus(String fromUri, CacheStatus status);

    void setItemFile(String fromUri, String toPath);

    void setItemFinished(String fromUri, boolean finished);

    String getItemPath(String fromUri);

    // File name of the item's local path
    String getItemLocalName(String fromUri);

    // A new local path for the item, where no file is yet
    String createItemPath(String fromUri);

    CacheStatus getItemStatus(String fromUri);

    // Has the item been downloaded whole?
    boolean isCached(String fromUri);

    /**
     * Tells an absent item apart from a stored empty one, which getItem cannot do.
     */
    boolean hasItem(String fromUri);
}
