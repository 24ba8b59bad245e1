/*
 * Provides the steps of an HTTP download. openConnection sets timeouts and headers, connects and
 * rejects error statuses; hasContentType lets the caller check the media type; saveToFile then
 * streams the body to a file in 8 KiB chunks. saveToFile reports the expected size once through
 * addBytes and the running total through onProgress, and it always disconnects, so the connection
 * cannot be reused afterwards.
 */
package com.mivorio.dev137436.app339468;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * Opens HTTP connections and saves their bodies to files, reporting progress as it goes.
 */
final class HttpDownloadHelper {

    /**
     * Told the total size first, then the bytes saved so far after each chunk; answering true from
     * onProgress stops the download.
     */
    interface ProgressCallback {
        /**
         * saveToFile calls this once, before any chunk, with the Content-Length, or with 0 when
         * the server sends none.
         */
        void addBytes(long numBytes);

        boolean onProgress(long progressBytes);
    }

    private HttpDownloadHelper() {
    }

    /**
     * Connects to the URL and checks the response status. Returns null when the URL is not an
     * HTTP one; an error status (400 and above) throws an IOException naming it.
     */
    static HttpURLConnection openConnection(String url, String acceptHeader, Map<String, String> headers,
                                            int connectTimeoutMs, int readTimeoutMs) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        // Other schemes, such as file: URLs, give a connection that is not HTTP, so callers must
        // handle the null; https passes because its connection subclasses HttpURLConnection.
        if (!(connection instanceof HttpURLConnection))
            return null;
        HttpURLConnection http = (HttpURLConnection) connection;
        http.setConnectTimeout(connectTimeoutMs);
        http.setReadTimeout(readTimeoutMs);
        // A null acceptHeader leaves the default Accept in place; the entries in headers are
        // applied afterwards, so an Accept among them replaces it.
        if (acceptHeader != null)
            http.setRequestProperty("Accept", acceptHeader);
        if (headers != null)
            for (Map.Entry<String, String> header : headers.entrySet())
                http.setRequestProperty(header.getKey(), header.getValue());
        http.connect();
        int status = http.getResponseCode();
        // Statuses of 400 and above disconnect before throwing, so the connection is not left
        // open. For example, 404 with message "Not Found" throws "HTTP 404 Not Found", while 2xx
        // and 3xx responses are returned.
        if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
            String message = http.getResponseMessage();
            http.disconnect();
            throw new IOException("HTTP " + status + (message != null ? " " + message : ""));
        }
        return http;
    }

    /**
     * Whether the response's media type, without its parameters, is one of the given types.
     */
    static boolean hasContentType(HttpURLConnection connection, Collection<String> types) {
        String contentType = connection.getContentType();
        if (contentType == null)
            return false;
        // Drops any parameters and lower-cases both sides, so "Audio/MPEG; charset=x" becomes
        // "Audio/MPEG" and matches "audio/mpeg".
        int semicolon = contentType.indexOf(';');
        String mediaType = (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType).trim();
        // Null entries in types are skipped, and an empty collection always gives false.
        for (String type : types)
            if (type != null && type.toLowerCase(Locale.ROOT).equals(mediaType.toLowerCase(Locale.ROOT)))
                return true;
        return false;
    }

    /**
     * Saves the response body to the file. When the callback cancels or the transfer fails, the
     * partly written file is deleted.
     */
    static void saveToFile(HttpURLConnection connection, File file, ProgressCallback callback) throws IOException {
        // Set only after the loop reaches the end of the stream; it decides whether finally keeps
        // the file.
        boolean complete = false;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            // getContentLengthLong returns -1 when the length is unknown, and clamping sends 0
            // instead.
            callback.addBytes(Math.max(connection.getContentLengthLong(), 0L));
            byte[] buffer = new byte[8192];
            long saved = 0;
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                saved += read;
                // A true answer returns early while complete is still false, so finally deletes
                // the partial file; an IOException from read or write ends the same way.
                if (callback.onProgress(saved))
                    return;
            }
            complete = true;
        } finally {
            // Runs in every case, after try-with-resources has closed both streams.
            connection.disconnect();
            if (!complete)
                file.delete();
        }
    }
}
