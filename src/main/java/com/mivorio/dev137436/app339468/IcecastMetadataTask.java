/*
 * Fetches and parses a live stream's status page in the background, then passes the result to the
 * callback on the UI thread. doInBackground trims one trailing slash, requests "/7.html" with a
 * browser User-Agent, and treats any status other than 200 as no status page (LoadResult.empty()),
 * while an I/O failure gives null. parse takes the body text, splits it into seven fields and
 * builds a LoadResult from six integers and the title.
 */
package com.mivorio.dev137436.app339468;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's status page, {@code <stream>/7.html}, whose body holds the comma-separated
 * fields currentListeners, streamStatus, peakListeners, maxListeners, uniqueListeners, bitrate and
 * songTitle (the title may itself hold commas).
 */
public class IcecastMetadataTask extends TrackInfoTask<String> {

    private static final int TIMEOUT_MILLIS = 10000;
    /**
     * Lazy matching with DOTALL captures the first body element even when it spans lines, in any
     * letter case.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final IcecastMetadataCallback callback;

    public IcecastMetadataTask(IcecastMetadataCallback callback) {
        this.callback = callback;
    }

    /**
     * @return the status; LoadResult.empty() when the server has no such status page; null when
     * the fetch failed
     */
    @Override
    protected LoadResult doInBackground(String... streamUris) {
        // Only the first argument is used, and it must not be null.
        String stream = streamUris[0];
        if (stream.endsWith("/")) {
            stream = stream.substring(0, stream.length() - 1);
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(stream + "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Such servers send the audio stream itself, not the page, to clients that are not
            // browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // getResponseCode sends the request; for example, a 404 from a server without the page
            // gives the empty result, not null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return LoadResult.empty();
            }
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    page.write(buffer, 0, count);
                }
            }
            // The page is decoded as UTF-8 whatever charset the server declares.
            return parse(new String(page.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static LoadResult parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return LoadResult.empty();
        }
        // The limit of 7 keeps commas inside the song title: "5,1,10,100,8,128,Artist, Song" gives
        // "Artist, Song" as field 6.
        String[] fields = body.group(1).split(",", 7);
        // Fewer than seven fields means the body is not a status line.
        if (fields.length < 7) {
            return LoadResult.empty();
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                // Each figure is trimmed so that spaces around commas don't break the parse; any
                // figure that is not an integer makes the whole page count as no status page.
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return LoadResult.empty();
        }
        // The title is passed untrimmed, so a space after the last comma stays in it.
        return new LoadResult(fields[6], numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5]);
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        // The task does not know the item, so it always passes null for it.
        callback.onTrackInfo(null, result);
    }
}
