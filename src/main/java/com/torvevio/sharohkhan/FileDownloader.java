/*
 * Runs HTTP downloads one at a time on the IntentService worker, while cancels are handled in
 * onStartCommand on the main thread. Both sides share pending, current and currentConnection. A
 * download goes on only while pending still maps its URI to that very Intent object, and the read
 * loop checks this before every buffer. A cancel removes the entry, deletes the file of the
 * running download and disconnects its connection. The end of the copy and fail broadcast their
 * outcome only if they remove the entry themselves, so a download taken by a cancel ends without
 * DOWNLOADED. A file that already existed and was not to be overwritten is never deleted.
 */
package com.torvevio.sharohkhan;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads files over HTTP, one after another on a worker thread, and broadcasts how each
 * download goes. The CANCEL action is taken on the main thread, so it reaches a running download
 * at once.
 */
public class FileDownloader extends IntentService
{
    private static final String SERVICE_NAME = "com.torvevio.sharohkhan.FileDownloader";
    /**
     * A CANCEL intent carries the FROM_URI of the download to stop and never reaches the worker
     * queue.
     */
    public static final String ACTION_CANCEL = SERVICE_NAME + ".action.CANCEL";
    public static final String BROADCAST_DOWNLOADING = SERVICE_NAME + ".broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = SERVICE_NAME + ".broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = SERVICE_NAME + ".broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = SERVICE_NAME + ".broadcast.ERROR";

    private static final String EXTRA_FROM_URI = "com.torvevio.sharohkhan.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.torvevio.sharohkhan.extra.TO_PATH";

    // Downloads handed to the worker that are neither finished nor cancelled, by FROM_URI
    private final Map<String, Intent> pending = new ConcurrentHashMap<String, Intent>();
    // The download that the worker runs
    private volatile Intent current;
    /**
     * Set by the worker once the connection is opened and cleared when the download ends. The main
     * thread reads it to disconnect a running download.
     */
    private volatile HttpURLConnection currentConnection;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

        if (ACTION_CANCEL.equals(intent.getAction()))
        {
            // ConcurrentHashMap takes no null keys, so a cancel without a URI is ignored. Removing
            // the entry is the cancel itself, because every check on the worker side then fails. A
            // URI that is not pending (finished, never asked for, or already cancelled) gets no
            // broadcast.
            Intent download = (fromUri != null) ? pending.remove(fromUri) : null;

            if (download != null)
            {
                // This is an identity comparison, so it only matches the Intent the worker is
                // running, not another one for the same URI.
                if (download == current)
                {
                    // The file is deleted at once, even while the worker is still blocked in a
                    // read; the worker deletes it again when it stops.
                    new File(download.getStringExtra(EXTRA_TO_PATH)).delete();
                    HttpURLConnection connection = currentConnection;

                    if (connection != null)
                    {
                        // disconnecting may wait for a read under way, so it gets a thread of its own
                        new Thread(connection::disconnect).start();
                    }
                }
                broadcast(BROADCAST_CANCELLED, fromUri);
            }
            // Cancels are not passed to super, so they never reach onHandleIntent.
            return START_NOT_STICKY;
        }

        if (fromUri != null)
        {
            // A second request for the same URI replaces the first one here, so the worker skips
            // the older Intent when it reaches it. A request without a URI is still queued, and
            // onHandleIntent drops it.
            pending.put(fromUri, intent);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);

        // a download cancelled while it waited is skipped
        if (fromUri == null || toPath == null || pending.get(fromUri) != intent)
        {
            return;
        }

        try
        {
            // current is set before any work, so a cancel from this point on deletes the file and
            // disconnects.
            current = intent;
            download(intent, fromUri, new File(toPath));
        }
        finally
        {
            current = null;
            currentConnection = null;
            // Clears the entry if download returned without removing it, or threw an unchecked
            // exception. The two-argument remove leaves a newer Intent for the same URI in place.
            pending.remove(fromUri, intent);
        }
    }

    private void download(Intent intent, String fromUri, File file)
    {
        // Without OVERWRITE, an existing file is an error and is left untouched. The entry is
        // dropped so that a later cancel of this URI finds nothing.
        if (!intent.getBooleanExtra("com.torvevio.sharohkhan.extra.OVERWRITE", false) && file.exists())
        {
            pending.remove(fromUri, intent);
            broadcastError(fromUri, "File " + file + " already exists");
            return;
        }

        try
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            currentConnection = connection;
            String accept = intent.getStringExtra("com.torvevio.sharohkhan.extra.ACCEPT_HEADER");

            if (accept != null)
            {
                connection.setRequestProperty("Accept", accept);
            }

            int code = connection.getResponseCode();

            // Integer division keeps only 2xx codes: 200 and 206 pass, while 404 gives 4 and 301
            // gives 3.
            if (code / 100 != 2)
            {
                fail(intent, fromUri, file, "HTTP status " + code + " for " + fromUri);
                return;
            }

            // The type is compared without its parameters, so "text/html; charset=utf-8" matches a
            // list entry "text/html".
            String mimeType = mimeType(connection.getContentType());
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.torvevio.sharohkhan.extra.UNACCEPTABLE_MIME_TYPES");

            if (unacceptable != null && unacceptable.contains(mimeType))
            {
                fail(intent, fromUri, file, "Unacceptable content type " + mimeType + " for " + fromUri);
                return;
            }

            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
            {
                // sent once the file exists, so that a cancel finds it to delete
                Intent downloading = broadcastIntent(BROADCAST_DOWNLOADING, fromUri);
                downloading.putExtra(EXTRA_TO_PATH, file.getPath());
                sendBroadcast(downloading);
                byte[] buffer = new byte[8192];

                // The pending check runs before each read, so a cancel stops the copy at the next
                // buffer. A disconnect instead makes a blocked read throw, and that ends in fail.
                for (int read; pending.get(fromUri) == intent && (read = in.read(buffer)) != -1; )
                {
                    out.write(buffer, 0, read);
                }
            }

            // Both streams are closed before this point. Taking the entry here decides between
            // done and cancelled: false means a cancel removed it during the copy.
            if (!pending.remove(fromUri, intent))
            {
                // cancelled: the cancel has been broadcast already
                file.delete();
                return;
            }

            Intent downloaded = broadcastIntent(BROADCAST_DOWNLOADED, fromUri);
            downloaded.putExtra(EXTRA_TO_PATH, file.getPath());
            downloaded.putExtra("com.torvevio.sharohkhan.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.torvevio.sharohkhan.extra.AUTOPLAY", false));
            sendBroadcast(downloaded);
        }
        catch (IOException e)
        {
            // This includes the IOException a cancel's disconnect causes; fail then stays silent
            // because the cancel already took the entry.
            fail(intent, fromUri, file, "Download of " + fromUri + " failed: " + e.getMessage());
        }
    }

    // Deletes what was written and, unless the download was cancelled, broadcasts the error
    private void fail(Intent intent, String fromUri, File file, String message)
    {
        file.delete();

        // The two-argument remove succeeds only for this Intent, so an error is not broadcast for
        // a download already cancelled.
        if (pending.remove(fromUri, intent))
        {
            broadcastError(fromUri, message);
        }
    }

    // The media type of a Content-Type header, without its parameters
    private static String mimeType(String contentType)
    {
        if (contentType == null)
        {
            return "";
        }

        int end = contentType.indexOf(';');
        // For example, "Audio/MPEG ; charset=x" becomes "audio/mpeg".
        return (end >= 0 ? contentType.substring(0, end) : contentType).trim().toLowerCase(Locale.ROOT);
    }

    private static Intent broadcastIntent(String action, String fromUri)
    {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        return intent;
    }

    private void broadcast(String action, String fromUri)
    {
        sendBroadcast(broadcastIntent(action, fromUri));
    }

    private void broadcastError(String fromUri, String message)
    {
        Intent intent = broadcastIntent(BROADCAST_ERROR, fromUri);
        intent.putExtra("com.torvevio.sharohkhan.extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }
}
