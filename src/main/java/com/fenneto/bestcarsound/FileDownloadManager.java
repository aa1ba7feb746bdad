/*
 * Streams an HTTP response body into a file through HttpURLConnection. download checks the status
 * and the content type before the output file is opened. It then copies through a buffer sized by
 * the listener, reports the running total after each write, and stops early when the listener
 * asks. The connection is disconnected in every case, whether the copy succeeds or throws.
 */
package com.fenneto.bestcarsound;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL to a file over HTTP, reporting progress to a {@link DownloadListener}.
 */
public class FileDownloadManager {

    public interface DownloadListener {
        int getBufferSize();

        void setTotalBytes(long bytes);

        /**
         * @return true to stop the download.
         */
        boolean onProgress(long bytesCopied);
    }

    /**
     * Fetches fromUri into the file to. A non-2xx answer, or a content type listed in badTypes,
     * throws an IOException whose message tells why; nothing is written then.
     */
    public static void download(String fromUri, File to, String acceptHeader, Collection<String> badTypes,
                                DownloadListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // getResponseCode sends the request, so the Accept header has to be set before this
            // call.
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && badTypes != null) {
                // For "text/HTML; charset=UTF-8" this gives "text/html", so badTypes must hold
                // bare lower-case types.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (badTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                }
            }
            // getContentLength returns -1 when the server sends no length, so the listener must
            // allow for an unknown total.
            listener.setTotalBytes(connection.getContentLength());
            byte[] buffer = new byte[listener.getBufferSize()];
            long copied = 0;
            // Both streams close even after a break or an exception. A stopped or failed copy
            // leaves the bytes written so far in the file.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    copied += read;
                    // The reported count is cumulative. With an 8192-byte buffer and a 20000-byte
                    // body, and each read filling the buffer, the listener sees 8192, 16384, then
                    // 20000.
                    if (listener.onProgress(copied)) {
                        break;
                    }
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
