package com.ixlerel.dev500880.app698951;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** AudioCacheService as Android runs it: started with its intents, bound through its binder. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Action, broadcast and extra names are this package prefix plus a suffix; CACHE is the shared
     * start of the cache broadcasts the receiver listens for.
     */
    private static final String P = "com.ixlerel.dev500880.app698951.";
    private static final String CACHE = P + "AudioCache.broadcast.";
    private static final String FROM_URI = P + "extra.FROM_URI";
    private static final String FILENAME = P + "extra.FILENAME";

    /**
     * setUp fills this with i * 31 cut to a byte (i = 9 gives 279, stored as 23), so a shifted or
     * truncated copy fails the byte-for-byte comparison.
     */
    private final byte[] audio = new byte[20000];
    /**
     * The /slow.mp3 handler counts this down once its first half is flushed, so a test waiting on
     * it knows the download is under way.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * The handler waits on this before sending the second half; tearDown also counts it down so a
     * handler still waiting is freed.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Holds every matching broadcast in arrival order for the whole test, and is never cleared.
     */
    private final List<Intent> received = new ArrayList<>();
    private Application app;
    private HttpServer server;
    private AudioCacheService service;
    private AudioCacheApi api;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // StorageState.isWritable is true only for this exact state, so the cache storage counts
        // as usable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // FileDeleteTask runs at once
        for (int i = 0; i < audio.length; i++) audio[i] = (byte) (i * 31);

        // Port 0 lets the system choose a free port, which url() reads back; the cached pool lets
        // a blocked /slow.mp3 handler coexist with other requests.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/song.mp3", ex -> send(ex, "audio/mpeg", audio));
        server.createContext("/page", ex -> send(ex, "text/html; charset=utf-8", "<html></html>".getBytes()));
        server.createContext("/slow.mp3", ex -> { // half now, the rest once the test lets it go
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Announces twice what is sent before the pause, so the client cannot see the end of
            // the body until the second write, which leaves a running download to cancel.
            ex.sendResponseHeaders(200, audio.length * 2L);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(audio);
                out.flush();
                requested.countDown();
                // Waits at most 10 seconds; if the client has already closed the connection, the
                // second write throws and the catch ends the handler.
                release.await(10, TimeUnit.SECONDS);
                out.write(audio);
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        server.start();

        // Matches the downloader's CANCELLED broadcast plus six cache broadcasts; an action
        // missing here never reaches received, and got would return null for it.
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.CANCELLED");
        for (String a : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(CACHE + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);

        // Built through Robolectric so onCreate runs; onBind is called directly, and the
        // ServiceBinder cast is unchecked, so the annotation on setUp silences it.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        api = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
    }

    @After
    public void tearDown() {
        // Frees a /slow.mp3 handler still waiting on the latch before the server is stopped.
        release.countDown();
        server.stop(0);
    }

    private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // The declared length equals the body, so the client reads exactly these bytes and then
        // sees the end of the stream.
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Delivers the action straight to onStartCommand with a single string extra and start id 1,
     * skipping Android's own start path.
     */
    private void start(String action, String extra, String value) {
        service.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(extra, value), 0, 1);
    }

    /**
     * Pops started-service intents until one names the given class; intents for other classes are
     * popped and lost, so it suits only a queue whose order the test already knows.
     */
    private Intent next(Class<?> serviceClass) {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(serviceClass.getName())) return i;
        }
        return null;
    }

    /** Runs every started helper service's job in turn, then the main looper, until all is done. */
    private void runServices() {
        // Idles the main looper first, so work already posted has run before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        // After each helper job the looper is idled again, so the broadcasts that job sent, and
        // any further starts they cause, are handled before the next intent is popped. The loop
        // ends when nothing started is left, and intents for classes not listed are dropped.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
            String name = i.getComponent().getClassName();
            if (name.equals(FileDownloader.class.getName())) {
                // A fresh instance per intent, run on the test thread, so the job has finished
                // before the next step.
                Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(i);
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(i);
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(i);
            } else if (name.equals(AudioCacheUpdater.class.getName())) {
                Robolectric.buildService(AudioCacheUpdater.class).create().get().onHandleIntent(i);
            }
        }
    }

    /**
     * Returns the last matching intent, or null when there is none; an earlier broadcast of the
     * same action is hidden by a later one.
     */
    private Intent got(String action) {
        Intent found = null;
        for (Intent i : received) if (i.getAction().equals(action)) found = i;
        return found;
    }

    @Test
    public void downloadsOnceThenReportsAlreadyInCacheThenDeletes() throws IOException {
        String url = url("/song.mp3");
        start("DOWNLOAD", FROM_URI, url);
        runServices();
        String path = api.getFilePath(url);
        assertEquals(path, got(CACHE + "DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
        assertTrue(path.startsWith(api.getCacheDirectory()));
        assertTrue(api.isDownloaded(url));
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, api.getItem(url).state);
        // Once the download has ended, the URL must no longer count as pending.
        assertFalse(service.isPending(url));

        // A second request for a file already cached should reuse the same path and report
        // ALREADY_IN_CACHE instead of downloading again.
        start("DOWNLOAD", FROM_URI, url);
        runServices();
        assertEquals(path, got(CACHE + "ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));

        start("DELETE", FROM_URI, url);
        runServices();
        assertEquals(url, got(CACHE + "DELETED").getStringExtra(FROM_URI));
        assertFalse(new File(path).exists());
        assertFalse(api.isDownloaded(url));
    }

    @Test
    public void alreadyInCacheLeavesTheForegroundAndLaterDownloadsStillSaveTheMap() throws IOException {
        String url = url("/song.mp3");
        // Names the map file, in the app's files directory, that later checks read back from disk.
        api.setCurrentFile("c.dat");
        api.startDownload(url, false, false, null);
        runServices();
        assertTrue(api.startDownload(url, false, false, null));
        runServices();
        assertNotNull(got(CACHE + "ALREADY_IN_CACHE"));
        // A request answered from the cache must not leave the service in the foreground.
        assertNull(shadowOf(service).getLastForegroundNotification());

        String other = url("/song.mp3?2");
        api.startDownload(other, false, false, null);
        // A new download puts the service in the foreground until it ends, and the finished
        // download must still be saved into c.dat.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        runServices();
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(AudioCacheMap.readFrom(app.getFileStreamPath("c.dat"), 10).isDownloaded(other));
    }

    @Test
    public void aChangeMadeWhileTheMapIsSavedIsSavedLater() throws Exception {
        String late = "http://example.invalid/late";
        api.setCurrentFile("d.dat");
        runServices();
        api.startDownload(url("/song.mp3"), false, false, null);
        // Runs the downloader alone so the save it triggers can be run as a separate step.
        Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(next(FileDownloader.class));
        shadowOf(Looper.getMainLooper()).idle(); // downloaded: the save of d.dat starts
        // Only the saver's job runs here; its SAVED broadcast is handled by the next idle, so the
        // state change below falls between the two.
        Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(next(AudioCacheSaver.class));
        Thread.sleep(5);
        api.setItemState(late, CacheItem.CacheItemState.QUEUED); // after the write, before SAVED arrives
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(got(CACHE + "SAVED"));

        service.onDestroy(); // saves what is unsaved
        runServices();
        // QUEUED on disk shows that the change made during the first save was written by the save
        // onDestroy started.
        assertEquals(CacheItem.CacheItemState.QUEUED, AudioCacheMap.readFrom(app.getFileStreamPath("d.dat"), 10).getItem(late).state);
    }

    @Test
    public void htmlAnswerEndsInErrorWithoutFile() {
        String url = url("/page");
        start("DOWNLOAD", FROM_URI, url);
        runServices();
        // A text/html answer must end as ERROR, with the content type named in the message and no
        // file left behind.
        assertEquals(CacheItem.CacheItemState.ERROR, api.getItem(url).state);
        assertTrue(got(CACHE + "ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertFalse(new File(api.getFilePath(url)).exists());
        assertFalse(api.isDownloaded(url));
        assertFalse(service.isPending(url));
    }

    @Test
    public void cancelStopsRunningDownloadAndRemovesPartialFile() throws Exception {
        String url = url("/slow.mp3");
        start("DOWNLOAD", FROM_URI, url);
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        Intent job = next(FileDownloader.class);
        Thread worker = new Thread(() -> downloader.onHandleIntent(job)); // IntentService's worker thread
        worker.start();
        // Waits until the first half has arrived, so the cancel meets a download that is already
        // running.
        assertTrue(requested.await(10, TimeUnit.SECONDS));

        api.cancelDownload(url);
        // cancelDownload starts FileDownloader again; that intent goes to the instance already
        // working on the worker thread, which is how Android would deliver it to a running
        // service.
        downloader.onStartCommand(next(FileDownloader.class), 0, 2);
        release.countDown();
        // Waits at most 10 seconds for the worker to end after the rest of the body is released.
        worker.join(10000);
        runServices();

        assertNotNull(got(P + "FileDownloader.broadcast.CANCELLED"));
        assertNull(got(CACHE + "DOWNLOADED"));
        assertEquals(CacheItem.CacheItemState.CANCELLED, api.getItem(url).state);
        assertFalse(new File(api.getFilePath(url)).exists());
        assertFalse(service.isPending(url));
    }

    @Test
    public void savesLoadsAndMergesCacheFiles() {
        String url = url("/song.mp3");
        start("DOWNLOAD", FROM_URI, url);
        runServices();
        String path = api.getFilePath(url);

        start("SAVE_CACHE", FILENAME, "a.dat");
        runServices();
        assertEquals("a.dat", got(CACHE + "SAVED").getStringExtra(FILENAME));
        // Keeps the in-memory map for a.dat so the load can be shown to replace it with a new
        // object.
        AudioCacheMap saved = AudioCacheService.getCache("a.dat");

        start("LOAD_CACHE", FILENAME, "a.dat");
        runServices();
        AudioCacheMap loaded = AudioCacheService.getCache("a.dat");
        assertNotSame(saved, loaded);
        assertTrue(loaded.isDownloaded(url));
        assertEquals(path, loaded.getFilePath(url));

        // a new current file starts empty; merging a.dat brings its entries in and deletes a.dat
        api.setCurrentFile("b.dat");
        runServices();
        assertFalse(api.isDownloaded(url));
        api.requestLoad("a.dat");
        runServices();
        assertEquals("a.dat", got(CACHE + "LOADED").getStringExtra(FILENAME));
        assertTrue(api.isDownloaded(url));
        assertEquals(path, api.getFilePath(url));
        // The merge is expected to remove a.dat both from disk and from the maps held by the
        // service.
        assertFalse(app.getFileStreamPath("a.dat").exists());
        assertNull(AudioCacheService.getCache("a.dat"));
    }

    @Test
    public void pastSizeEntriesTheEldestFileIsDeleted() {
        String url = url("/song.mp3");
        start("DOWNLOAD", FROM_URI, url);
        runServices();
        String path = api.getFilePath(url);
        // Adds as many READY entries as the default size after the one download, which pushes the
        // cache past its limit; the downloaded file is the eldest, so its path is expected in the
        // DELETED broadcast.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
            api.setItemState("http://example.invalid/" + i, CacheItem.CacheItemState.READY);
        }
        runServices();
        assertEquals(path, got(CACHE + "DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(api.hasFile(url));
    }

    @Test
    public void downloadForAnotherMapReachesItThroughUpdater() throws IOException {
        String url = url("/song.mp3");
        api.setCurrentFile("first.dat");
        start("DOWNLOAD", FROM_URI, url);
        api.setCurrentFile("second.dat"); // the download now belongs to a map that is not current
        runServices();

        assertEquals(url, got(CACHE + "DOWNLOADED").getStringExtra(FROM_URI));
        // The current map, second.dat, must not see the download, while first.dat has it both in
        // memory and on disk, with the same audio bytes.
        assertFalse(api.isDownloaded(url));
        assertTrue(AudioCacheService.getCache("first.dat").isDownloaded(url));
        AudioCacheMap first = AudioCacheMap.readFrom(app.getFileStreamPath("first.dat"), 10);
        assertTrue(first.isDownloaded(url));
        assertArrayEquals(audio, Files.readAllBytes(new File(first.getFilePath(url)).toPath()));
        assertFalse(service.isPending(url));
    }
}
