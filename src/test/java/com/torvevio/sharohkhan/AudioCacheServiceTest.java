/*
 * Robolectric tests that drive AudioCacheService together with FileDownloader, AudioCacheSaver and
 * AudioCacheLoader against a local HTTP server. setUp starts the server with three paths: an audio
 * body, an HTML page, and a body that stalls halfway until release is counted down. It also
 * registers a receiver that records every service broadcast in order. Services the app starts are
 * not run on their own: each test takes the recorded start Intent and builds that service itself.
 * waitFor spins the main looper until the workers' results arrive, and has and only search the
 * recorded broadcasts by action.
 */
package com.torvevio.sharohkhan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * This is the body of /audio.mp3 and of both halves of /slow; tests compare downloaded files
     * against it byte for byte.
     */
    private static final byte[] AUDIO = "ID3 not really an mp3, but bytes to keep".getBytes();
    private static final String EXTRA = "com.torvevio.sharohkhan.extra.";

    private Application application;
    private HttpServer server;
    private String baseUri;
    // lets the /slow body go on
    private final CountDownLatch release = new CountDownLatch(1);
    // the service's broadcasts, in the order they came
    private final List<Intent> broadcasts = new ArrayList<Intent>();

    @Before
    public void setUp() throws Exception
    {
        application = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, which baseUri reads back. Binding to loopback
        // keeps the server on this machine.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/audio.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            exchange.getResponseBody().write(AUDIO);
            exchange.close();
        });
        server.createContext("/page.html", exchange -> {
            byte[] page = "<html></html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.createContext("/slow", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Announces twice the bytes it sends before waiting, so the client keeps reading and
            // stays blocked in a read, which is the state a running download is cancelled in.
            exchange.sendResponseHeaders(200, 2 * AUDIO.length);
            OutputStream body = exchange.getResponseBody();
            try
            {
                body.write(AUDIO);
                body.flush();
                // Holds the second half back until release is counted down or ten seconds pass.
                release.await(10, TimeUnit.SECONDS);
                body.write(AUDIO);
            }
            catch (Exception e)
            {
                // the client went away
            }
            exchange.close();
        });
        server.start();
        baseUri = "http://127.0.0.1:" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_DOWNLOADED,
                AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_DELETED,
                AudioCacheService.BROADCAST_CACHE_LOADED, AudioCacheService.BROADCAST_CACHE_SAVED,
                AudioCacheService.BROADCAST_ERROR, AudioCacheService.BROADCAST_STATUS_CHANGE })
        {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Broadcasts reach this receiver only when the main looper runs, so tests call idle or
        // waitFor before they look at broadcasts.
        application.registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void tearDown()
    {
        // Releases any /slow handler still waiting before the server stops.
        release.countDown();
        server.stop(0);
    }

    @Test
    public void boundClientHearsStatusChanges()
    {
        AudioCacheService created = Robolectric.buildService(AudioCacheService.class).create().get();
        // Binding must hand back the same instance that was created.
        AudioCacheService service = ((LocalBinder) created.onBind(new Intent(application, AudioCacheService.class))).getService();
        assertSame(created, service);
        List<String> heard = new ArrayList<String>();
        service.setListener((fromUri, status) -> heard.add(fromUri + " " + status));

        service.setItemStatus("http://host/a.mp3", CacheStatus.QUEUED);
        // The repeated status must not reach the listener again or be broadcast again; only()
        // checks for exactly one broadcast.
        service.setItemStatus("http://host/a.mp3", CacheStatus.QUEUED);
        idle();

        assertEquals(List.of("http://host/a.mp3 QUEUED"), heard);
        Intent change = only(AudioCacheService.BROADCAST_STATUS_CHANGE);
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals("http://host/a.mp3", change.getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void cacheMapSurvivesParcel()
    {
        AudioCacheMap map = new AudioCacheMap();
        map.setItemFile("http://host/a.mp3", "/cache/a");
        map.setItemProgressStatus("http://host/a.mp3", 100, CacheStatus.DOWNLOADED);
        map.setItemFinished("http://host/a.mp3", true);
        // b is never given a file. c is never set at all, so the hasItem check on the copy shows
        // that only URIs passed to a setter become items.
        map.setItemProgressStatus("http://host/b.mp3", 40, CacheStatus.DOWNLOADING);

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(map, 0);
        parcel.setDataPosition(0);
        // The round trip goes through writeToParcel and CREATOR.
        AudioCacheMap copy = parcel.readParcelable(AudioCacheMap.class.getClassLoader(), AudioCacheMap.class);
        parcel.recycle();

        assertEquals("/cache/a", copy.getItemPath("http://host/a.mp3"));
        assertEquals(CacheStatus.DOWNLOADED, copy.getItemStatus("http://host/a.mp3"));
        assertEquals(100, copy.getItem("http://host/a.mp3").progress);
        assertTrue(copy.isCached("http://host/a.mp3"));
        assertEquals(CacheStatus.DOWNLOADING, copy.getItemStatus("http://host/b.mp3"));
        assertEquals(40, copy.getItem("http://host/b.mp3").progress);
        assertFalse(copy.isCached("http://host/b.mp3"));
        assertFalse(copy.hasItem("http://host/c.mp3"));
    }

    @Test
    public void downloadsAudioAndRefusesHtml() throws Exception
    {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        String uri = baseUri + "/audio.mp3";

        String toPath = download(service, uri);

        Intent downloading = only(AudioCacheService.BROADCAST_DOWNLOADING);
        Intent downloaded = only(AudioCacheService.BROADCAST_DOWNLOADED);
        // DOWNLOADING must come before DOWNLOADED.
        assertTrue(broadcasts.indexOf(downloading) < broadcasts.indexOf(downloaded));
        assertEquals(uri, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(downloaded.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(toPath).toPath()));
        assertTrue(service.isCached(uri));

        // Asking again for a cached URI must answer with ALREADY_IN_CACHE and the stored path.
        service.onStartCommand(downloadIntent(uri), 0, 2);
        idle();
        assertEquals(toPath, only(AudioCacheService.BROADCAST_ALREADY_IN_CACHE).getStringExtra(EXTRA + "TO_PATH"));

        String page = baseUri + "/page.html";
        service.onStartCommand(downloadIntent(page), 0, 3);
        // /page.html answers with a text/html content type. The assertions check that the error
        // message names that type, that the item goes to ERROR and that no file is left.
        runNextStartedService();
        waitFor(() -> has(AudioCacheService.BROADCAST_ERROR));
        assertTrue(only(AudioCacheService.BROADCAST_ERROR).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheStatus.ERROR, service.getItemStatus(page));
        assertFalse(new File(service.getItemPath(page)).exists());
    }

    @Test
    public void downloaderRefusesErrorStatusAndExistingFile() throws Exception
    {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        String missing = baseUri + "/missing.mp3";
        service.onStartCommand(downloadIntent(missing), 0, 1);
        runNextStartedService();
        waitFor(() -> has(AudioCacheService.BROADCAST_ERROR));
        // /missing.mp3 has no context on the server, so it answers 404, and that code must appear
        // in the error message.
        assertTrue(only(AudioCacheService.BROADCAST_ERROR).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertFalse(new File(service.getItemPath(missing)).exists());

        // the downloader is never told to overwrite, so a download again takes a new path
        String uri = baseUri + "/audio.mp3";
        String firstPath = download(service, uri);
        service.onStartCommand(downloadIntent(uri).putExtra(EXTRA + "OVERWRITE", true), 0, 4);
        Intent again = shadowOf(application).getNextStartedService();
        assertNotEquals(firstPath, again.getStringExtra(EXTRA + "TO_PATH"));

        broadcasts.clear();
        // Points the downloader at the existing file by hand. With no OVERWRITE it must refuse and
        // leave the file's bytes as they were.
        again.putExtra(EXTRA + "TO_PATH", firstPath);
        Robolectric.buildService(FileDownloader.class, again).create().startCommand(0, 5);
        waitFor(() -> has(AudioCacheService.BROADCAST_ERROR));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(firstPath).toPath()));
    }

    @Test
    public void cancelStopsRunningAndQueuedDownloads()
    {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        String running = baseUri + "/slow";
        String queued = baseUri + "/audio.mp3";
        service.onStartCommand(downloadIntent(running), 0, 1);
        // Runs the /slow download, which stalls after its first half.
        ServiceController<FileDownloader> downloader = runNextStartedService();
        service.onStartCommand(downloadIntent(queued), 0, 2);
        // The second start goes to the same FileDownloader instance, so the queued download waits
        // behind /slow in the same worker and shares its pending map.
        downloader.withIntent(shadowOf(application).getNextStartedService()).startCommand(0, 2);
        waitFor(() -> service.getItemStatus(running) == CacheStatus.DOWNLOADING);
        assertEquals(CacheStatus.QUEUED, service.getItemStatus(queued));

        // The cancels also go to that instance, the queued one first and then the running one. The
        // running one is blocked in a read, so only the disconnect can end it.
        service.cancelDownload(queued);
        downloader.withIntent(shadowOf(application).getNextStartedService()).startCommand(0, 3);
        service.cancelDownload(running);
        downloader.withIntent(shadowOf(application).getNextStartedService()).startCommand(0, 4);

        waitFor(() -> service.getItemStatus(running) == CacheStatus.CANCELLED
                && service.getItemStatus(queued) == CacheStatus.CANCELLED);
        // Neither file may remain, and no DOWNLOADED may have been broadcast.
        assertFalse(new File(service.getItemPath(running)).exists());
        assertFalse(new File(service.getItemPath(queued)).exists());
        assertFalse(has(AudioCacheService.BROADCAST_DOWNLOADED));
    }

    @Test
    public void deletesDownloadedFile() throws Exception
    {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        String uri = baseUri + "/audio.mp3";
        String toPath = download(service, uri);

        // The delete request must broadcast DELETED with the URI and the path, and remove the
        // file.
        service.onStartCommand(new Intent(AudioCacheService.ACTION_DELETE_ITEM).putExtra(EXTRA + "FROM_URI", uri), 0, 2);
        waitFor(() -> has(AudioCacheService.BROADCAST_DELETED));

        Intent deleted = only(AudioCacheService.BROADCAST_DELETED);
        assertEquals(uri, deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(toPath, deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(toPath).exists());

        broadcasts.clear();
        // For an unknown URI, deleteItem gives false and sends nothing.
        assertFalse(service.deleteItem(baseUri + "/unknown.mp3"));
        idle();
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void savesLoadsAndSwitchesCacheFiles()
    {
        ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class).create();
        String uri = baseUri + "/audio.mp3";
        String toPath = download(first.get(), uri);

        first.get().onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(EXTRA + "FILENAME", "saved.dat"), 0, 2);
        runNextStartedService();
        waitFor(() -> has(AudioCacheService.BROADCAST_CACHE_SAVED));
        // The first service is destroyed before the second is created, so only saved.dat can carry
        // the item over.
        first.destroy();

        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.onStartCommand(new Intent(AudioCacheService.ACTION_LOAD_CACHE).putExtra(EXTRA + "FILENAME", "saved.dat"), 0, 1);
        runNextStartedService();
        waitFor(() -> has(AudioCacheService.BROADCAST_CACHE_LOADED));
        assertTrue(service.isCached(uri));
        assertEquals(toPath, service.getItemPath(uri));

        broadcasts.clear();
        // Switching files saves the current cache under its old name first, then loads the new
        // one. other.dat has never been written, so AudioCacheLoader loads an empty cache and the
        // item is gone.
        service.requestFile("other.dat");
        Intent save = shadowOf(application).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        assertEquals("saved.dat", save.getStringExtra(EXTRA + "FILENAME"));
        Robolectric.buildService(AudioCacheSaver.class, save).create().startCommand(0, 1);
        waitFor(() -> has(AudioCacheService.BROADCAST_CACHE_SAVED));

        Intent load = shadowOf(application).getNextStartedService();
        assertEquals(AudioCacheLoader.class.getName(), load.getComponent().getClassName());
        assertEquals("other.dat", load.getStringExtra(EXTRA + "FILENAME"));
        Robolectric.buildService(AudioCacheLoader.class, load).create().startCommand(0, 1);
        waitFor(() -> has(AudioCacheService.BROADCAST_CACHE_LOADED));
        assertFalse(service.hasItem(uri));
    }

    @Test
    public void unreadableCacheFileIsAnError() throws Exception
    {
        // readFrom cannot read through the bytes written here, so the loader must broadcast ERROR
        // and not LOADED.
        Files.write(new File(application.getFilesDir(), "broken.dat").toPath(), new byte[] { 0, 0, 0, 3 });
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.onStartCommand(new Intent(AudioCacheService.ACTION_LOAD_CACHE).putExtra(EXTRA + "FILENAME", "broken.dat"), 0, 1);
        runNextStartedService();
        waitFor(() -> has(AudioCacheService.BROADCAST_ERROR));
        assertFalse(has(AudioCacheService.BROADCAST_CACHE_LOADED));
    }

    private Intent downloadIntent(String uri)
    {
        // AUTOPLAY is true so that downloadsAudioAndRefusesHtml can check the flag comes back on
        // DOWNLOADED.
        return new Intent(AudioCacheService.ACTION_DOWNLOAD_ITEM)
                .putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "AUTOPLAY", true);
    }

    // Downloads the URI through the service and the downloader it starts; gives the local path
    private String download(AudioCacheService service, String uri)
    {
        // Start id 1 is used every time; these tests don't look at it.
        service.onStartCommand(downloadIntent(uri), 0, 1);
        runNextStartedService();
        // waitFor spins the main looper while polling isCached; the extra idle delivers any
        // broadcasts still queued.
        waitFor(() -> service.isCached(uri));
        idle();
        return service.getItemPath(uri);
    }

    // Starts the service that the app asked for last, as Android would
    @SuppressWarnings("unchecked")
    private <T extends Service> ServiceController<T> runNextStartedService()
    {
        // Consumes one recorded start Intent, so each call takes a different one.
        Intent intent = shadowOf(application).getNextStartedService();
        try
        {
            // The component names the service class. Building the service from the Intent gives it
            // the same extras Android would deliver.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // startCommand runs onStartCommand; for the IntentService workers this queues the
            // Intent on their own thread.
            return Robolectric.buildService(type, intent).create().startCommand(0, 1);
        }
        catch (ClassNotFoundException e)
        {
            throw new AssertionError(e);
        }
    }

    private boolean has(String action)
    {
        // Looks through everything recorded since the list was last cleared.
        return broadcasts.stream().anyMatch(intent -> action.equals(intent.getAction()));
    }

    private Intent only(String action)
    {
        // Also asserts that exactly one broadcast of the action came, with the action as the
        // failure message.
        Intent[] found = broadcasts.stream().filter(intent -> action.equals(intent.getAction())).toArray(Intent[]::new);
        assertEquals(action, 1, found.length);
        return found[0];
    }

    private static void idle()
    {
        // Runs what is queued on the main looper, including broadcast deliveries, on the test
        // thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Runs the main looper until the condition holds: the workers answer from their own threads
    private static void waitFor(BooleanSupplier condition)
    {
        // The deadline is ten seconds and the condition is polled every 10 ms; the last idle
        // delivers whatever the final step queued.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean())
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
        idle();
    }
}
