/*
 * Exercises AudioCacheService end to end under Robolectric. A local TestServer serves audio, an
 * HTML page and a slow file, Broadcasts records the service's local broadcasts, and Host runs the
 * FileDownloader and any other services the cache starts. Each test binds to one service instance
 * created in setUp, drives it through start commands or bound calls, and then pumps the started
 * services. It then checks cache state, status broadcasts, the foreground notification and the
 * saved AudioCacheMap files. Host never runs the cache service itself, so commands reach it only
 * through controller.startCommand, with startId rising by one for each command.
 */
package com.fenneto.bestcarsound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    static final String BROADCAST = "com.fenneto.bestcarsound.AudioCache.broadcast.";
    static final String ACTION = "com.fenneto.bestcarsound.AudioCache.action.";

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Served at every path, so downloaded files can be compared byte for byte against it.
     */
    private final byte[] body = TestServer.bytes(5000);
    private TestServer server;
    private Broadcasts broadcasts;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;
    private int startId;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        // The true flag marks /slow.mp3 as the response the server holds back until server.gate is
        // counted down, which the cancel test relies on.
        server = new TestServer()
                .serve("/a.mp3", 200, "audio/mpeg", body, false)
                .serve("/b.mp3", 200, "audio/mpeg", body, false)
                .serve("/page", 200, "text/html", body, false)
                .serve("/slow.mp3", 200, "audio/mpeg", body, true);
        List<String> actions = new ArrayList<>();
        // Every suffix the service may broadcast is registered, so statuses() and last() see all
        // of them in the order they arrived.
        for (String name : Arrays.asList("STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "SAVED", "LOADED", "ERROR")) {
            actions.add(BROADCAST + name);
        }
        broadcasts = new Broadcasts(context, actions.toArray(new String[0]));
        // The service is created but not started; the tests reach it through onBind rather than
        // through a real binding.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // getService returns the same instance the controller drives, so bound calls and start
        // commands share one cache state.
        cache = ((LocalServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
    }

    @After
    public void tearDown() {
        controller.destroy();
        broadcasts.close();
        server.stop();
    }

    private void start(String action, String extra, String value) {
        Intent intent = new Intent(ACTION + action).putExtra(extra, value);
        // Each command gets the next startId, as Android numbers successive start requests.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /**
     * Sends a DOWNLOAD command and runs the queued downloader to completion, then returns the URL
     * for later checks.
     */
    private String downloaded(String path) {
        String url = server.url(path);
        start("DOWNLOAD", AudioCacheService.Extra.FROM_URI, url);
        Host.runStartedServices();
        return url;
    }

    /**
     * Keeps the STATUS extra of each STATUS_CHANGE broadcast in arrival order; for example, one
     * successful download gives QUEUED, DOWNLOADING and DOWNLOADED.
     */
    private List<String> statuses() {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : broadcasts.received) {
            if (intent.getAction().endsWith("STATUS_CHANGE")) statuses.add(intent.getStringExtra(AudioCacheService.Extra.STATUS));
        }
        return statuses;
    }

    @Test
    public void downloadCachesTheFileAndSavesTheCache() throws Exception {
        // A named cache is switched to first, so that the finished download is saved to the file
        // main, which the last assertion reads back.
        cache.switchCache("main");
        Host.runStartedServices();
        String url = server.url("/a.mp3");
        start("DOWNLOAD", AudioCacheService.Extra.FROM_URI, url);
        // The DOWNLOAD command alone puts the service in the foreground before any download runs.
        ShadowService service = shadowOf(controller.get());
        assertNotNull(service.getLastForegroundNotification());
        assertFalse(service.isForegroundStopped());

        // Runs the queued FileDownloader; its broadcasts lead the service to record the file, save
        // the map and leave the foreground.
        Host.runStartedServices();

        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
        assertTrue(cache.isCached(url));
        assertArrayEquals(body, Files.readAllBytes(new File(cache.getFilePath(url)).toPath()));
        assertTrue(broadcasts.actions().containsAll(Arrays.asList("DOWNLOADING", "DOWNLOADED", "SAVED")));
        assertTrue(service.isForegroundStopped());
        assertTrue(AudioCacheMap.load(context, "main").isCached(url));
    }

    @Test
    public void cachedOrOfflineDownloadStartsNothing() {
        String url = downloaded("/a.mp3");
        ShadowService service = shadowOf(controller.get());
        start("DOWNLOAD", AudioCacheService.Extra.FROM_URI, url);
        // A condition that always holds idles the main looper just once, delivering the
        // ALREADY_IN_CACHE reply.
        Broadcasts.await(() -> true);
        assertEquals(url, broadcasts.last("ALREADY_IN_CACHE").getStringExtra(AudioCacheService.Extra.FROM_URI));

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, download returns false and no FileDownloader is queued.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(cache.download(server.url("/b.mp3")));
        assertNull(shadowOf(context).getNextStartedService());
        // Both the already-cached request and the offline request leave the service out of the
        // foreground.
        assertTrue(service.isForegroundStopped());
    }

    @Test
    public void cancelAndErrorEndTheirDownloads() throws Exception {
        String slow = server.url("/slow.mp3");
        // FileDownloader is driven by hand here, so the cancel intent reaches the same running
        // instance while the slow response is held back.
        Broadcasts downloader = new Broadcasts(context, FileDownloaderTest.BROADCAST + "CANCELLED");
        cache.download(slow);
        ServiceController<FileDownloader> running = Robolectric.buildService(FileDownloader.class,
                shadowOf(context).getNextStartedService()).create().startCommand(0, 1);
        // Blocks until the slow request reaches the server, so the cancel arrives in the middle of
        // the download.
        server.requested.await();
        cache.cancelDownload(slow);
        // cancelDownload queued a second intent for FileDownloader; it is delivered to the running
        // instance, as Android would deliver it, rather than to a new one.
        running.get().onStartCommand(shadowOf(context).getNextStartedService(), 0, 2);
        server.gate.countDown();
        Broadcasts.await(() -> downloader.received.size() == 2);
        downloader.close();
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(slow).status);

        // /page is served as text/html, which the cache's download refuses, so the item ends in
        // ERROR and the message names the type.
        String page = downloaded("/page");
        assertEquals(CacheItem.Status.ERROR, cache.getItem(page).status);
        assertTrue(broadcasts.last("ERROR").getStringExtra(AudioCacheService.Extra.ERROR_MESSAGE).contains("text/html"));
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void deleteAndEvictionRemoveFiles() {
        String a = downloaded("/a.mp3");
        File fileA = new File(cache.getFilePath(a));
        // DELETE removes both the file and the entry; the test waits for the DELETED broadcast
        // before checking.
        start("DELETE", AudioCacheService.Extra.FROM_URI, a);
        Broadcasts.await(() -> broadcasts.last("DELETED") != null);
        assertFalse(fileA.exists());
        assertFalse(cache.isCached(a));

        String b = downloaded("/b.mp3");
        File fileB = new File(cache.getFilePath(b));
        // Flagging defaultCacheSize() new URLs fills the cache, so b is pushed out and its file is
        // deleted.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
            cache.setFlag("http://127.0.0.1/" + i, false);
        }
        Broadcasts.await(() -> true);
        assertFalse(fileB.exists());
        assertEquals(b, broadcasts.last("DELETED").getStringExtra(AudioCacheService.Extra.FROM_URI));
    }

    @Test
    public void switchCacheSavesAndReloadsEachFile() throws Exception {
        // Seeds the file first with an entry the service has never seen.
        AudioCacheMap stored = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        stored.setCached("stored", true);
        stored.save(context, "first");
        String a = downloaded("/a.mp3");
        // Without a current file, the entries in memory join the cache switched to.
        cache.switchCache("first");
        Host.runStartedServices();
        assertTrue(cache.isCached(a) && cache.isCached("stored"));

        // Switching away saves first; second has no file yet, so loading it broadcasts ERROR and
        // the cache in memory no longer tracks a.
        cache.switchCache("second");
        Host.runStartedServices();
        assertEquals("first", broadcasts.last("SAVED").getStringExtra(AudioCacheService.Extra.FILENAME));
        assertNotNull(broadcasts.last("ERROR"));
        assertFalse(cache.isTracked(a));

        AudioCacheService.registerMap("first", null);
        cache.switchCache("first");
        Host.runStartedServices();
        assertTrue(cache.isCached(a) && cache.isCached("stored"));

        stored.setCached("later", true);
        stored.save(context, "first");
        // An empty FILENAME refers to the current cache file, here first, for both LOAD_CACHE and
        // SAVE_CACHE.
        start("LOAD_CACHE", AudioCacheService.Extra.FILENAME, "");
        Host.runStartedServices();
        assertTrue(cache.isCached("later"));

        // An entry that exists only in memory proves that SAVE_CACHE wrote the current state to
        // first.
        cache.setStatus("edited", CacheItem.Status.READY);
        start("SAVE_CACHE", AudioCacheService.Extra.FILENAME, "");
        Host.runStartedServices();
        assertTrue(AudioCacheMap.load(context, "first").isTracked("edited"));
    }

    @Test
    public void loadAndMergeTakesAnotherFileOnce() throws Exception {
        cache.switchCache("current");
        Host.runStartedServices();
        AudioCacheMap other = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        other.setCached("merged", true);
        other.save(context, "other");

        // Merging adds the entries of other to the current cache and then deletes the file other.
        cache.loadAndMerge("other");
        Host.runStartedServices();
        assertTrue(cache.isCached("merged"));
        Broadcasts.await(() -> !context.getFileStreamPath("other").exists());

        // The same name, even when saved again, starts no service on a second merge, so a file is
        // taken only once.
        other.save(context, "other");
        cache.loadAndMerge("other");
        assertNull(shadowOf(context).getNextStartedService());
    }

    @Test
    public void downloadForFormerCacheIsRecordedInItsFile() throws Exception {
        cache.switchCache("one");
        Host.runStartedServices();
        String b = server.url("/b.mp3");
        cache.download(b);
        // The download intent is held and run only after the switch, so the download completes for
        // a cache that is no longer current.
        Intent request = shadowOf(context).getNextStartedService();
        cache.switchCache("two");

        Host.run(request);
        Host.runStartedServices();

        // The result goes to the file of cache one, not into the cache now in memory.
        assertFalse(cache.isTracked(b));
        assertTrue(AudioCacheMap.load(context, "one").isCached(b));
        assertEquals(b, broadcasts.last("DOWNLOADED").getStringExtra(AudioCacheService.Extra.FROM_URI));
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }
}
