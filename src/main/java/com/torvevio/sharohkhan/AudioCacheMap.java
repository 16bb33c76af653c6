/*
 * Keeps one record per URI (path, status, progress, finished flag) in a hash map and answers the
 * AudioCacheStore queries from it. Reads never add records, because getItem hands back a fresh
 * empty item for an unknown URI, while every setter goes through itemFor and so adds one. Only
 * setItemStatus calls the listener, and only when the status really changes. writeTo and readFrom
 * share one binary layout, which writeToParcel and CREATOR wrap in a byte array, so a parcelled
 * copy holds the same items but no listener.
 */
package com.torvevio.sharohkhan;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Audio cache that keeps its items in a map keyed by URI. It is written to cache files and to
 * parcels in one format (writeTo/readFrom).
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable
{
    // Shared empty cache; AudioCacheService replaces it with its own before writing to it
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    // Folder of the downloaded files, under the external storage directory
    private static final String CACHE_FOLDER = "com.torvevio.sharohkhan/audio_cache";

    /**
     * Keyed by the exact URI string, so two spellings of one address are two separate items.
     */
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

    /**
     * Null until set, and then status changes go unreported. writeTo leaves it out, so a cache
     * read back from a parcel or a file starts with none.
     */
    private AudioCacheListener listener;

    public AudioCacheMap() {}

    // The item of the URI, added if the cache doesn't hold it yet
    private CacheItem itemFor(String fromUri)
    {
        CacheItem item = items.get(fromUri);

        // The first touch of a URI stores a new item: NONE status, empty path, zero progress, not
        // finished.
        if (item == null)
        {
            item = CacheItem.empty();
            items.put(fromUri, item);
        }

        return item;
    }

    @Override
    public CacheItem getItem(String fromUri)
    {
        CacheItem item = items.get(fromUri);
        // The empty item is not stored, so changing fields on what this returns for an unknown URI
        // leaves the cache as it was.
        return (item != null) ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirPath()
    {
        return new File(Environment.getExternalStorageDirectory(), CACHE_FOLDER).getPath();
    }

    @Override
    public void setListener(AudioCacheListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void setItemProgress(String fromUri, int progress)
    {
        itemFor(fromUri).progress = progress;
    }

    @Override
    public void setItemProgressStatus(String fromUri, int progress, CacheStatus status)
    {
        // Progress is stored before the status, so a listener called from setItemStatus already
        // sees the new progress.
        setItemProgress(fromUri, progress);
        setItemStatus(fromUri, status);
    }

    @Override
    public void setItemStatus(String fromUri, CacheStatus status)
    {
        CacheItem item = itemFor(fromUri);

        // Setting the status it already has does nothing, so QUEUED set twice gives one
        // notification.
        if (item.status != status)
        {
            item.status = status;

            if (listener != null)
            {
                listener.onStatusChange(fromUri, status);
            }
        }
    }

    @Override
    public void setItemFile(String fromUri, String toPath)
    {
        itemFor(fromUri).path = toPath;
    }

    @Override
    public void setItemFinished(String fromUri, boolean finished)
    {
        itemFor(fromUri).finished = finished;
    }

    @Override
    public String getItemPath(String fromUri)
    {
        return getItem(fromUri).path;
    }

    @Override
    public String getItemLocalName(String fromUri)
    {
        return new File(getItemPath(fromUri)).getName();
    }

    @Override
    public String createItemPath(String fromUri)
    {
        // Names the file by the hex of the URI's hash. If, say, "1a2b" exists, the loop tries
        // "1a2b-1", then "1a2b-2", and so on. Only files on disk count, so two calls made before
        // either file is written give the same path.
        String name = Integer.toHexString(fromUri.hashCode());
        File file = new File(getCacheDirPath(), name);

        for (int n = 1; file.exists(); n++)
        {
            file = new File(getCacheDirPath(), name + "-" + n);
        }

        return file.getPath();
    }

    @Override
    public CacheStatus getItemStatus(String fromUri)
    {
        return getItem(fromUri).status;
    }

    @Override
    public boolean isCached(String fromUri)
    {
        return getItem(fromUri).finished;
    }

    @Override
    public boolean hasItem(String fromUri)
    {
        return items.containsKey(fromUri);
    }

    // Writes the items: their count, then each one's URI, path, status, progress and finished flag
    void writeTo(DataOutputStream out) throws IOException
    {
        // The count comes first so that readFrom knows how many records follow. Record order is
        // whatever the HashMap yields.
        out.writeInt(items.size());

        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            // The status is stored by its enum name, so renaming a constant makes files written
            // before the rename unreadable.
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
            out.writeBoolean(item.finished);
        }
    }

    // Reads the items that writeTo wrote into a new cache
    static AudioCacheMap readFrom(DataInputStream in) throws IOException
    {
        AudioCacheMap map = new AudioCacheMap();

        // A count of zero or less reads no records.
        for (int count = in.readInt(); count > 0; count--)
        {
            // Because this goes through itemFor, a URI that appears twice keeps the values of its
            // last record.
            CacheItem item = map.itemFor(in.readUTF());
            item.path = in.readUTF();
            try
            {
                item.status = CacheStatus.valueOf(in.readUTF());
            }
            catch (IllegalArgumentException e)
            {
                // An unknown status name becomes an IOException, so callers handle bad data and a
                // failing stream as one failure type.
                throw new IOException("Unknown cache status", e);
            }
            item.progress = in.readInt();
            item.finished = in.readBoolean();
        }

        return map;
    }

    @Override
    public int describeContents()
    {
        // The parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        try
        {
            writeTo(new DataOutputStream(bytes));
        }
        catch (IOException e)
        {
            // a byte array stream doesn't fail
            throw new IllegalStateException(e);
        }

        // The whole cache travels as one byte array, which createFromParcel reads back.
        dest.writeByteArray(bytes.toByteArray());
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
    {
        @Override
        public AudioCacheMap createFromParcel(Parcel source)
        {
            try
            {
                return readFrom(new DataInputStream(new ByteArrayInputStream(source.createByteArray())));
            }
            catch (IOException e)
            {
                // Creator methods can't throw checked exceptions, so bad data surfaces as
                // IllegalArgumentException; AudioCacheLoader and AudioCacheSaver both catch that
                // type.
                throw new IllegalArgumentException("Unreadable AudioCacheMap parcel", e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size)
        {
            return new AudioCacheMap[size];
        }
    };
}
