/*
 * Runs FileDownloader against a local TestServer and checks its broadcasts. A good download writes
 * the file and sends DOWNLOADING, PROGRESS and DOWNLOADED, while a rejected MIME type, an HTTP
 * error or a missing target path each end in ERROR. Cancel commands end only the download in
 * progress. Requests are built from raw extra names, and every broadcast must echo the caller
 * extra back. Most tests run the service once through handleIntent; the cancel test keeps one
 * instance and feeds it further commands while the slow response is held.
 */
package com.fenneto.bestcarsound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    static final String EXTRA = "com.fenneto.bestcarsound.extra.";
    static final String BROADCAST = "com.fenneto.bestcarsound.FileDownloader.broadcast.";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A 6000-byte body gives a single PROGRESS broadcast whose counts are both 6000.
     */
    private final byte[] body = TestServer.bytes(6000);
    private TestServer server;
    private Broadcasts broadcasts;

    @Before
    public void setUp() throws Exception {
        server = new TestServer()
                .serve("/song.mp3", 200, "audio/mpeg", body, false)
                .serve("/page", 200, "text/html; charset=utf-8", body, false)
                .serve("/missing.mp3", 404, "text/plain", new byte[1], false)
                .serve("/slow.mp3", 200, "audio/mpeg", body, true);
        broadcasts = new Broadcasts(context, BROADCAST + "DOWNLOADING", BROADCAST + "PROGRESS",
                BROADCAST + "DOWNLOADED", BROADCAST + "CANCELLED", BROADCAST + "ERROR");
    }

    @After
    public void tearDown() {
        broadcasts.close();
        server.stop();
    }

    private Intent request(String path, File to) {
        Intent intent = new Intent(context, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", server.url(path))
                .putExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")))
                .putExtra("caller", "player");
        // A null target leaves TO_PATH out, which is the invalid-parameters case.
        return to == null ? intent : intent.putExtra(EXTRA + "TO_PATH", to.getPath());
    }

    private void run(Intent intent) {
        // handleIntent does the work on the test thread; await then idles the looper so the
        // broadcasts are delivered.
        Robolectric.buildIntentService(FileDownloader.class, intent).create().handleIntent();
        Broadcasts.await(() -> true);
    }

    @Test
    public void downloadWritesFileAndReportsProgress() throws Exception {
        File to = new File(context.getFilesDir(), "song.mp3");
        run(request("/song.mp3", to));

        assertArrayEquals(body, Files.readAllBytes(to.toPath()));
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), broadcasts.actions());
        Intent progress = broadcasts.last("PROGRESS");
        assertEquals(6000, progress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(6000, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        assertEquals(to.getAbsolutePath(), broadcasts.last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        for (Intent intent : broadcasts.received) {
            assertEquals("player", intent.getStringExtra("caller"));
        }
    }

    @Test
    public void rejectedTypeAndHttpErrorEndInError() {
        File to = new File(context.getFilesDir(), "x.mp3");
        run(request("/page", to));
        assertTrue(broadcasts.last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        // A refused download leaves no file at the target path.
        assertFalse(to.exists());

        run(request("/missing.mp3", to));
        assertTrue(broadcasts.last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        // The 404 ends in ERROR without a DOWNLOADED broadcast.
        assertFalse(broadcasts.actions().contains("DOWNLOADED"));
    }

    @Test
    public void missingTargetPathIsInvalid() {
        run(request("/song.mp3", null));
        // The parameters are checked before anything starts, so ERROR is the only broadcast.
        assertEquals(Arrays.asList("ERROR"), broadcasts.actions());
        assertEquals(context.getString(R.string.error_invalid_parameters),
                broadcasts.last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void cancelEndsOnlyTheRunningDownload() throws Exception {
        // As on a device, the downloads run one after another on the service's worker thread.
        ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class,
                request("/slow.mp3", new File(context.getFilesDir(), "slow.mp3"))).create().startCommand(0, 1);
        // Waits until the slow request reaches the server, so the cancels arrive while its
        // response is held.
        server.requested.await();

        // A cancel of another download changes nothing; one with no extras cancels the running one.
        String cancel = "com.fenneto.bestcarsound.FileDownloader.action.CANCEL";
        FileDownloader service = controller.get();
        service.onStartCommand(new Intent(cancel, null, context, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", server.url("/song.mp3")), 0, 2);
        service.onStartCommand(new Intent(cancel, null, context, FileDownloader.class), 0, 3);
        service.onStartCommand(request("/song.mp3", new File(context.getFilesDir(), "song.mp3")), 0, 4);
        // A download is still queued, so the service has not stopped itself.
        assertFalse(shadowOf(service).isStoppedBySelf());
        server.gate.countDown();

        Broadcasts.await(() -> broadcasts.last("DOWNLOADED") != null);
        // The slow download begins, each cancel command is followed by a CANCELLED broadcast, and
        // then song.mp3 downloads in full.
        assertEquals(Arrays.asList("DOWNLOADING", "CANCELLED", "CANCELLED", "DOWNLOADING", "PROGRESS", "DOWNLOADED"),
                broadcasts.actions());
        // The most recent cancel names the slow download, the one that was running.
        assertEquals(server.url("/slow.mp3"), broadcasts.last("CANCELLED").getStringExtra(EXTRA + "FROM_URI"));
    }
}
