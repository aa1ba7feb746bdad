package com.fenneto.bestcarsound;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class FileDownloader extends IntentService {

    /**
     * Written on the main thread by onStartCommand and onDestroy, cleared on the worker thread as
     * each download starts and read there during it, hence volatile.
     */
    private volatile boolean cancelled;
    DownloadCallback progressListener;
    private volatile String fromUri;
    private volatile long timestamp;
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    /**
     * Cancel requests are handled here because this runs at once on the main thread.
     * onHandleIntent would queue them behind the running download.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.fenneto.bestcarsound.FileDownloader.action.CANCEL")) {
                    String fromUri = intent.getStringExtra("com.fenneto.bestcarsound.extra.FROM_URI");
                    long timestamp = intent.getLongExtra("com.fenneto.bestcarsound.extra.TIMESTAMP", 0);
                    // A cancel is ignored only when both stamps are non-zero and the cancel is
                    // older. For example, a cancel stamped 100 leaves a download stamped 200
                    // running. A zero on either side always lets it through.
                    boolean handleCancel = timestamp != 0 && this.timestamp != 0
                                           && timestamp < this.timestamp ? false : true;
                    // && binds tighter than ||, so a null URI cancels whatever is running
                    // regardless of timestamp. Otherwise the URI must be non-empty and match the
                    // current download.
                    if (fromUri == null || fromUri.length() > 0 && fromUri.equals(this.fromUri) && handleCancel) {
                        cancelled = true;
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }
                        // The service is not stopped here: downloads queued behind this one still
                        // run, and the service stops itself once its queue is empty.
                        broadcastCancelled(this.fromUri, intent);
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Since this is an {@link IntentService}, only one request will be processed
     * at a time in this method.
     *
     * @param intent The {@link Intent} containing the work request.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // A cancel request was handled by onStartCommand when it arrived; its place in the queue
        // does nothing.
        if ("com.fenneto.bestcarsound.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // A cancel ends only the download it matched.
        cancelled = false;

        // Kept in fields so onStartCommand can match incoming cancel requests against the download
        // in progress.
        fromUri = intent.getStringExtra("com.fenneto.bestcarsound.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.fenneto.bestcarsound.extra.TIMESTAMP", 0);
        final String toPath = intent.getStringExtra("com.fenneto.bestcarsound.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.fenneto.bestcarsound.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableList = intent.getStringArrayListExtra("com.fenneto.bestcarsound.extra.UNACCEPTABLE_MIME_TYPES");
        final boolean overwrite = intent.getBooleanExtra("com.fenneto.bestcarsound.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        final File result = downloadFile(fromUri, toPath, acceptHeader, unacceptableList, overwrite, intent);

        // Checked before the result so a cancelled download reports CANCELLED rather than
        // DOWNLOADED.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }
        // A null result means downloadFile has already broadcast an error.
        if (result != null) {
            broadcastDownloaded(fromUri, result.getAbsolutePath(), intent);
        }
    }

    /**
     * Downloads the file.
     *
     * @param fromUri          The file to download.
     * @param toPath           The save path. This may be either a folder path or a file path. If it is an existing
     *                         folder, the file name is derived from the URL.
     * @param acceptHeader     The HTTP accept string to use in case the server cares about accept types.
     * @param badTypes         A list of files types that should not be accepted.
     * @param overwrite        If false and the target file already exists, the existing file is simply returned.
     * @param originalIntent a map of additional parameters to include with all broadcast messages, or null.
     * @return The downloaded file, or null if the download failed.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, final Collection<String> badTypes, boolean overwrite, Intent originalIntent) {

        File downloadedFile = null;

        if (fromUri == null || toPath == null)
            return downloadedFile;

        // determine if the passed filename is actually a folder. if so, derive
        // the filename from the URL and place the file in that folder.
        downloadedFile = new File(toPath);
        // guessFileName derives a name from the URL; if none results, the IllegalArgumentException
        // propagates out of onHandleIntent.
        if (downloadedFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            downloadedFile = new File(downloadedFile, filename);
        }

        // overwrite only if file does not exist or $overwrite is true
        if (overwrite || !downloadedFile.exists()) {

            // Keeps the Wi-Fi radio active for the length of the transfer.
            WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                    .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

            try {
                if (wifiLock != null) {
                    // Not reference counted, so the single release in finally frees it however
                    // often acquire ran.
                    wifiLock.setReferenceCounted(false);

                    // continue without the lock if acquiring it is not supported
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                final String filePath = downloadedFile.getAbsolutePath();

                // broadcast starting of download
                Intent di = new Intent();
                di.setAction("com.fenneto.bestcarsound.FileDownloader.broadcast.DOWNLOADING");
                di.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    di.putExtras(originalIntent.getExtras());
                }
                di.putExtra("com.fenneto.bestcarsound.extra.FROM_URI", fromUri);
                di.putExtra("com.fenneto.bestcarsound.extra.TO_PATH", filePath);
                broadcastManager.sendBroadcast(di);

                // download the file, reporting progress to the listener
                progressListener = new DownloadCallback(fromUri, new Intent(originalIntent));
                FileDownloadManager.download(fromUri, downloadedFile, acceptHeader, badTypes, progressListener);

            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), originalIntent);
                return null;
            } finally {

                // Runs on success, IOException and any other throw, so the lock is never left
                // held.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }

        return downloadedFile;
    }

    /**
     * Relays byte counts as PROGRESS broadcasts; onDestroy and cancel requests set its cancelled
     * flag from the main thread.
     */
    final class DownloadCallback implements FileDownloadManager.DownloadListener {

        volatile boolean cancelled;
        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;

        DownloadCallback(final String fromUri, final Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getBufferSize() {

            // Five percent of the total with a 2 MB floor. A 100 MB file gives 5,242,880 bytes,
            // while a 10 MB file or an unknown total of 0 gives 2,097,152.
            double size = 0.05 * totalBytes;

            // at least 2 MB
            return Math.max((int) size, 2097152);
        }

        @Override
        public final void setTotalBytes(long bytes) {
            totalBytes = bytes;
        }

        @Override
        public final boolean onProgress(long progress) {

            if (!cancelled)
                FileDownloader.this.broadcastProgress(fromUri, progress, totalBytes, originalIntent);

            // Once cancelled, broadcasts stop and the flag is handed back to the download loop on
            // every call.
            return cancelled;
        }
    }

    /**
     * Each broadcast carries the request's extras so receivers can match it to their request.
     * FROM_URI is put last, so it overrides any copied value.
     */
    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent si = new Intent();
        si.setAction("com.fenneto.bestcarsound.FileDownloader.broadcast.CANCELLED");
        si.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            si.putExtras(originalIntent);
        si.putExtra("com.fenneto.bestcarsound.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(si);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent si = new Intent();
        si.setAction("com.fenneto.bestcarsound.FileDownloader.broadcast.ERROR");
        si.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            si.putExtras(originalIntent);
        si.putExtra("com.fenneto.bestcarsound.extra.FROM_URI", fromUri);
        si.putExtra("com.fenneto.bestcarsound.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(si);
    }

    private void broadcastDownloaded(String fromUri, String toUri, Intent originalIntent) {
        Intent si = new Intent();
        si.setAction("com.fenneto.bestcarsound.FileDownloader.broadcast.DOWNLOADED");
        si.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            si.putExtras(originalIntent.getExtras());
        si.putExtra("com.fenneto.bestcarsound.extra.FROM_URI", fromUri);
        si.putExtra("com.fenneto.bestcarsound.extra.TO_PATH", toUri);
        broadcastManager.sendBroadcast(si);
    }

    private void broadcastProgress(String fromUri, long bytesCopied, long totalBytes, Intent originalIntent) {
        Intent si = new Intent();
        si.setAction("com.fenneto.bestcarsound.FileDownloader.broadcast.PROGRESS");
        si.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            si.putExtras(originalIntent.getExtras());
        si.putExtra("com.fenneto.bestcarsound.extra.FROM_URI", fromUri);
        si.putExtra("com.fenneto.bestcarsound.extra.PROGRESS_BYTES", bytesCopied);
        si.putExtra("com.fenneto.bestcarsound.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(si);
    }
}
