package com.torvevio.sharohkhan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// This service's event receiver for downloader events (received as broadcasts)
public class FileDownloaderReceiver extends BroadcastReceiver
{
    public FileDownloaderReceiver(AudioCacheService service)
    {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Events act on service.cache as it is now, so after a cache load they count only for URIs
        // the new cache holds.
        final String action = intent.getAction();

        if ("com.torvevio.sharohkhan.FileDownloader.broadcast.DOWNLOADING".equals(action))
        {
            // A file has started to download
			String fromUri = intent.getStringExtra("com.torvevio.sharohkhan.extra.FROM_URI");

			// ignore items that are not in the cache
			if (fromUri == null || fromUri.length() <= 0 || !service.cache.hasItem(fromUri))
			{
				return;
			}

			String toPath = intent.getStringExtra("com.torvevio.sharohkhan.extra.TO_PATH");

			// Cache item is now downloading
			service.cache.setItemStatus(fromUri, CacheStatus.DOWNLOADING);
			// Sent in addition to the status-change broadcast that the cache listener sends for
			// the status set above.
			service.broadcastDownloading(fromUri, toPath);
        }

        // This is an if, not else-if, but the actions differ so only one branch runs per
        // broadcast.
        if ("com.torvevio.sharohkhan.FileDownloader.broadcast.DOWNLOADED".equals(action))
        {
			// A file has been successfully downloaded.
			String fromUri = intent.getStringExtra("com.torvevio.sharohkhan.extra.FROM_URI");

			// ignore items that are not in the cache
			if (fromUri == null || fromUri.length() <= 0 || !service.cache.hasItem(fromUri))
			{
				return;
			}

			String toPath = intent.getStringExtra("com.torvevio.sharohkhan.extra.TO_PATH");

			// Cache item is now downloaded
			service.cache.setItemFinished(fromUri, true);
			// Finished is set before the status, so a listener told of DOWNLOADED already sees
			// isCached true.
			service.cache.setItemStatus(fromUri, CacheStatus.DOWNLOADED);
			// AUTOPLAY is echoed from the request so clients can start playback from this
			// broadcast.
			boolean autoplay = intent.getBooleanExtra("com.torvevio.sharohkhan.extra.AUTOPLAY", false);
			service.broadcastDownloaded(fromUri, toPath, autoplay);
        }
		else if ("com.torvevio.sharohkhan.FileDownloader.broadcast.CANCELLED".equals(action))
        {
			// A file download has been cancelled
            String fromUri = intent.getStringExtra("com.torvevio.sharohkhan.extra.FROM_URI");

            if (fromUri == null || fromUri.length() <= 0 || !service.cache.hasItem(fromUri))
            {
				// The item keeps its path; the downloader deletes the partial file.
				return;
            }

			// Cancelled downloads only update the status; no client broadcast is sent here.
			service.cache.setItemStatus(fromUri, CacheStatus.CANCELLED);
        }
		else if ("com.torvevio.sharohkhan.FileDownloader.broadcast.ERROR".equals(action))
        {
			// A download error occurred
			String fromUri = intent.getStringExtra("com.torvevio.sharohkhan.extra.FROM_URI");

			// ignore items that are not in the cache
			if (fromUri == null || fromUri.length() <= 0 || !service.cache.hasItem(fromUri))
			{
				return;
			}

			// The cache listener also reports ERROR as a status change before this error
			// broadcast.
			service.cache.setItemStatus(fromUri, CacheStatus.ERROR);
            String errorMessage = intent.getStringExtra("com.torvevio.sharohkhan.extra.ERROR_MESSAGE");

            // An empty message counts as missing, so the generic error with an empty FILE is sent.
            if (errorMessage != null && errorMessage.length() > 0)
            {
                // The downloader's messages already name the URI or the file.
                service.broadcastFileError(errorMessage);
            }
			else
			{
				service.broadcastGenericError();
			}
        }
    }

    final AudioCacheService service;
}
