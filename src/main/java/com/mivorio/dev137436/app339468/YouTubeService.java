/*
 * onHandleIntent brackets the work with two broadcasts. fetch() opens the URL and hands the body
 * to parse(), which walks the Atom document with a namespace-aware pull parser and builds one
 * ContentValues per entry, reading element bodies through text(). The rows are inserted under the
 * channel, optionally followed by a delete of the channel's rows this run did not insert. The
 * refresh time is recorded last, so it is written only when fetching and storing both succeeded.
 */
package com.mivorio.dev137436.app339468;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Refreshes one channel: fetches its Atom feed, stores each entry under the channel through
 * YouTubeFeedProvider and reports the run with FEED_STARTING and FEED_PROCESSED broadcasts.
 * Started with the extras URL, CHANNEL_ID and REMOVE_ITEMS_NOT_IN_FEED.
 */
public class YouTubeService extends IntentService {
    /**
     * Namespace URIs compared with getNamespace(); a tag with a known local name in any other
     * namespace is ignored.
     */
    private static final String ATOM = "http://www.w3.org/2005/Atom";
    private static final String YT = "http://www.youtube.com/xml/schemas/2015";
    private static final String MEDIA = "http://search.yahoo.com/mrss/";

    public YouTubeService() {
        super("YouTubeService");
    }

    /**
     * A feed that can't be fetched or parsed changes nothing and still ends in FEED_PROCESSED.
     * After a stored feed, the channel's entry in the YouTubeRefreshDates prefs holds the time the
     * run began: every entry the run stored has a last_update at or after it, and the screen lists
     * only those.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("URL");
        // Without the extra, rows are stored under channel -1.
        long channelId = intent.getLongExtra("CHANNEL_ID", -1);
        // By default rows already stored for the channel are kept.
        boolean removeOthers = intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false);

        Intent starting = new Intent("com.mivorio.dev137436.app339468.intent.action.FEED_STARTING");
        starting.addCategory(Intent.CATEGORY_DEFAULT);
        starting.putExtra("URL", url);
        sendBroadcast(starting);

        String began = DateParser.now();
        try {
            List<ContentValues> entries = fetch(url);
            ContentResolver content = getContentResolver();
            // Holds the channel id first and then every inserted row id, matching the order of the
            // placeholders in the delete below.
            List<String> args = new ArrayList<>();
            args.add(Long.toString(channelId));
            for (ContentValues entry : entries) {
                // The channel is set here, so parse() stays independent of which channel a feed
                // belongs to.
                entry.put("channel_id", channelId);
                Uri row = content.insert(FeedContract.Entry.CONTENT_URI, entry);
                args.add(Long.toString(ContentUris.parseId(row)));
            }
            if (removeOthers) {
                // With channel 7 and new rows 10 and 11 the clause becomes "channel_id=? AND _id
                // NOT IN (?,?)" with args 7, 10, 11. With no entries the clause stays
                // "channel_id=?" and every row of the channel is deleted.
                String where = "channel_id=?";
                if (args.size() > 1)
                    where += " AND _id NOT IN (" + String.join(",", Collections.nCopies(args.size() - 1, "?")) + ")";
                content.delete(FeedContract.Entry.CONTENT_URI, where, args.toArray(new String[0]));
            }
            // Keyed by the channel id as text; apply() writes to disk in the background.
            getSharedPreferences("com.mivorio.dev137436.app339468.YouTubeRefreshDates", MODE_PRIVATE)
                    .edit().putString(Long.toString(channelId), began).apply();
        } catch (IOException | XmlPullParserException e) {
            // Logged and not rethrown, so the run still reaches FEED_PROCESSED.
            Log.w("YouTubeService", "feed not refreshed: " + url, e);
        }

        Intent processed = new Intent("com.mivorio.dev137436.app339468.intent.action.FEED_PROCESSED");
        processed.addCategory(Intent.CATEGORY_DEFAULT);
        processed.putExtra("URL", url);
        // STARTING false marks this broadcast as the end of the run.
        processed.putExtra("STARTING", false);
        sendBroadcast(processed);
    }

    private static List<ContentValues> fetch(String url) throws IOException, XmlPullParserException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Reading the status sends the request; a non-200 answer fails the run before any
            // parsing.
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + status);
            try (InputStream in = connection.getInputStream()) {
                return parse(in);
            }
        } finally {
            // The connection is dropped after the body stream is closed, and on every failure path
            // too.
            connection.disconnect();
        }
    }

    /**
     * Each Atom entry becomes the values of one row: title, video_id (yt:videoId, else taken from
     * the entry's id "yt:video:ID" or its link's v parameter), description (media:description,
     * else the content), pubdate (the published date as stored text) and thumb (media:thumbnail's
     * url). A column the entry lacks is left to the provider's default.
     */
    private static List<ContentValues> parse(InputStream in) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        // With namespaces processed, getNamespace() gives the URI and getName() the local name
        // without its prefix.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        // A null encoding lets the parser take the encoding from the document itself.
        parser.setInput(in, null);
        List<ContentValues> entries = new ArrayList<>();
        // Null outside an entry; feed-level tags such as the feed's own title are then skipped by
        // the continue below.
        ContentValues entry = null;
        String id = null;
        String link = null;
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            String namespace = parser.getNamespace();
            String name = parser.getName();
            if (event == XmlPullParser.START_TAG) {
                if (ATOM.equals(namespace) && "entry".equals(name)) {
                    entry = new ContentValues();
                    // id and link are reset per entry so one entry's values never carry into the
                    // next.
                    id = null;
                    link = null;
                } else if (entry == null) {
                    continue;
                } else if (ATOM.equals(namespace)) {
                    switch (name) {
                        case "title":
                            // text() consumes the element up to its end tag, so the loop resumes
                            // after it.
                            entry.put("title", text(parser));
                            break;
                        case "id":
                            // Trimmed so surrounding whitespace does not break the "yt:video:"
                            // prefix check.
                            id = text(parser).trim();
                            break;
                        case "link":
                            String rel = parser.getAttributeValue(null, "rel");
                            // The first link is kept whatever its rel; a later one replaces it
                            // only when rel is "alternate".
                            if (link == null || "alternate".equals(rel))
                                link = parser.getAttributeValue(null, "href");
                            break;
                        case "published":
                            Date published = DateParser.parse(text(parser));
                            // A date that cannot be parsed leaves the row without a pubdate
                            // column.
                            if (published != null)
                                entry.put("pubdate", DateParser.format(published));
                            break;
                        case "content":
                            String body = text(parser);
                            // Content is only a fallback: media:description below overwrites it
                            // whichever comes first, and content seen after media:description is
                            // dropped.
                            if (!entry.containsKey("description"))
                                entry.put("description", body);
                            break;
                        default:
                            break;
                    }
                } else if (YT.equals(namespace) && "videoId".equals(name)) {
                    entry.put("video_id", text(parser).trim());
                } else if (MEDIA.equals(namespace) && "description".equals(name)) {
                    entry.put("description", text(parser));
                } else if (MEDIA.equals(namespace) && "thumbnail".equals(name)) {
                    // A thumbnail without a url attribute stores a null thumb.
                    entry.put("thumb", parser.getAttributeValue(null, "url"));
                }
            } else if (event == XmlPullParser.END_TAG && entry != null && ATOM.equals(namespace) && "entry".equals(name)) {
                // yt:videoId wins; the id and link are consulted only when it was absent.
                if (!entry.containsKey("video_id")) {
                    // An id "yt:video:abc" gives "abc"; failing that, a link "...watch?v=abc"
                    // gives "abc" from its v parameter.
                    if (id != null && id.startsWith("yt:video:"))
                        entry.put("video_id", id.substring("yt:video:".length()));
                    else if (link != null && Uri.parse(link).getQueryParameter("v") != null)
                        entry.put("video_id", Uri.parse(link).getQueryParameter("v"));
                }
                // The entry is kept even when no video id could be found.
                entries.add(entry);
                entry = null;
            }
        }
        // A document that stops while an element is still open is rejected rather than returning a
        // partial list.
        if (parser.getDepth() > 0)
            throw new XmlPullParserException("Feed ends inside an element");
        return entries;
    }

    /**
     * The text inside the current element, that of nested elements included; leaves the parser on
     * the element's end tag. A document that ends first is unreadable.
     */
    private static String text(XmlPullParser parser) throws IOException, XmlPullParserException {
        StringBuilder text = new StringBuilder();
        // An element's end tag reports the same depth as its start tag, so end tags of nested
        // elements are deeper and do not stop the loop.
        int depth = parser.getDepth();
        int event;
        while ((event = parser.next()) != XmlPullParser.END_TAG || parser.getDepth() > depth) {
            if (event == XmlPullParser.END_DOCUMENT)
                throw new XmlPullParserException("Feed ends inside an element");
            // Only text events are kept, so "<title>A<b>B</b>C</title>" reads as "ABC".
            if (event == XmlPullParser.TEXT)
                text.append(parser.getText());
        }
        return text.toString();
    }
}
