/*
 * Content provider over an SQLite database with a channel table and an entry table, addressed by
 * the numeric codes of its UriMatcher. The database helper creates the schema, rebuilds it on a
 * version mismatch and trims crowded channels each time it is constructed. insert deduplicates:
 * channels are matched by title or link, entries by video_id within a channel, and an existing
 * entry is rewritten only when a compared column differs. query, update and delete pick the table
 * from the URI code, restrict the id forms to that row, and notify observers of the URI.
 */
package com.mivorio.dev137436.app339468;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoTools;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class YouTubeFeedProvider extends ContentProvider {
    /**
     * Codes: 1 all channels, 2 one channel, 7 a channel's icon path, 3 all entries, 4 one entry, 5
     * the entries of one channel id.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        uriMatcher.addURI("com.mivorio.dev137436.app339468.provider.YouTubeFeed", "channels", 1);
        uriMatcher.addURI("com.mivorio.dev137436.app339468.provider.YouTubeFeed", "channels/#", 2);
        uriMatcher.addURI("com.mivorio.dev137436.app339468.provider.YouTubeFeed", "channels/#/icon", 7);
        uriMatcher.addURI("com.mivorio.dev137436.app339468.provider.YouTubeFeed", "entries", 3);
        uriMatcher.addURI("com.mivorio.dev137436.app339468.provider.YouTubeFeed", "entries/#", 4);
        uriMatcher.addURI("com.mivorio.dev137436.app339468.provider.YouTubeFeed", "entrieslist/#", 5);
    }

    private static final class FeedDatabaseHelper extends SQLiteOpenHelper {
        Context context;

        FeedDatabaseHelper(Context context) {
            // Database file youtubefeed.db at schema version 1.
            super(context, "youtubefeed.db", null, 1);

            // Opening the database here runs onCreate or onUpgrade first, then trimming, once per
            // helper construction.
            trimOldEntries(context);

            this.context = context;
        }

        /**
         * For each channel holding more than 200 entries, keeps the 100 that sort first by pubdate
         * descending (text ordering) and deletes the rest. LIMIT -1 means no limit, so OFFSET 100
         * selects every row after the first 100. Example: 250 entries gives 150 deleted rows and
         * 100 kept. The rows are read first so that their thumbnail URLs can be invalidated in
         * Picasso before deletion.
         */
        private void trimOldEntries(Context context) {
            SQLiteDatabase db = getWritableDatabase();

            Cursor cursor = null;
            Cursor channelCursor = db.rawQuery("SELECT * FROM youtubefeed_channel", null);
            if (channelCursor != null) {
                if (channelCursor.moveToFirst()) {
                    do {
                        // Column 0 is _id because it is the first column in the CREATE TABLE.
                        long channelId = channelCursor.getLong(0); // _id
                        SQLiteStatement getCountSql = db.compileStatement("SELECT COUNT(*) FROM youtubefeed_entry WHERE channel_id=" + channelId);
                        long count = getCountSql.simpleQueryForLong();
                        getCountSql.close();
                        long maxEntries = 200;
                        if (count > maxEntries) {
                            cursor = db.rawQuery("SELECT * FROM youtubefeed_entry WHERE _id in( SELECT _id FROM youtubefeed_entry WHERE channel_id=" + channelId + " ORDER BY pubdate DESC LIMIT -1 OFFSET " + maxEntries/2 + ")", null);
                            if (cursor.moveToFirst()) {
                                do {
                                    int thumbColumn = cursor.getColumnIndex("thumb");
                                    if (thumbColumn != -1) {
                                        String thumbUrl = cursor.getString(thumbColumn);
                                        Picasso.with(context).invalidate(thumbUrl);
                                    }
                                } while (cursor.moveToNext());
                            }
                            cursor.close();
                            db.execSQL("DELETE FROM youtubefeed_entry WHERE _id in( SELECT _id FROM youtubefeed_entry WHERE channel_id=" + channelId + " ORDER BY pubdate DESC LIMIT -1 OFFSET " + maxEntries/2 + ")");
                        }
                    } while (channelCursor.moveToNext());
                }
            }
            if (channelCursor != null)
                channelCursor.close();
            if (cursor != null)
                cursor.close();
        }

        @Override
        public final void onCreate(SQLiteDatabase db) {
            // title and link are each UNIQUE. Channel inserts reuse any row that matches either.
            db.execSQL("CREATE TABLE youtubefeed_channel (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT UNIQUE,link TEXT UNIQUE,last_update TEXT);");
            db.execSQL("CREATE TABLE youtubefeed_entry (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER,title TEXT,video_id TEXT,description TEXT,pubdate TEXT,thumb TEXT,has_been_read boolean,last_update TEXT);");
        }

        /**
         * Only an old version of 1 keeps the data. Any other old version drops both tables, clears
         * Picasso's cache and recreates an empty schema.
         */
        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            assert newVersion == 1;

            if ((newVersion == 1) && (oldVersion > 0) && (oldVersion <= 1)) {
                // Already at correct version
            } else {
                db.execSQL("DROP TABLE IF EXISTS youtubefeed_channel");
                db.execSQL("DROP TABLE IF EXISTS youtubefeed_entry");

                PicassoTools.clearCache(Picasso.with(context));

                onCreate(db);
            }
        }
    }

    private FeedDatabaseHelper dbHelper;

    @Override
    public boolean onCreate() {
        dbHelper = new FeedDatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Codes 3 and 5 both list entries, so they share the directory type.
        switch (uriMatcher.match(uri)) {
            case 1:
                return "vnd.android.cursor.dir/vnd.mivorio.youtubefeed.channel";
            case 2:
                return "vnd.android.cursor.item/vnd.mivorio.youtubefeed.channel";
            case 3:
                return "vnd.android.cursor.dir/vnd.mivorio.youtubefeed.entry";
            case 4:
                return "vnd.android.cursor.item/vnd.mivorio.youtubefeed.entry";
            case 5:
                return "vnd.android.cursor.dir/vnd.mivorio.youtubefeed.entry";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * With a projection map set, a caller's projection can only name these columns. Codes 2 and 4
     * set no map.
     */
    private static HashMap<String, String> channelProjectionMap;
    static {
        channelProjectionMap = new HashMap<String, String>();
        channelProjectionMap.put("_id", "_id");
        channelProjectionMap.put("title", "title");
        channelProjectionMap.put("last_update", "last_update");
        channelProjectionMap.put("link", "link");
    }

    private static HashMap<String, String> entryProjectionMap;
    static {
        entryProjectionMap = new HashMap<String, String>();
        entryProjectionMap.put("_id", "_id");
        entryProjectionMap.put("channel_id", "channel_id");
        entryProjectionMap.put("title", "title");
        entryProjectionMap.put("video_id", "video_id");
        entryProjectionMap.put("description", "description");
        entryProjectionMap.put("pubdate", "pubdate");
        entryProjectionMap.put("thumb", "thumb");
        entryProjectionMap.put("has_been_read", "has_been_read");
        entryProjectionMap.put("last_update", "last_update");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        String defaultSortOrder = null;

        switch (uriMatcher.match(uri)) {
            case 1:
                queryBuilder.setTables("youtubefeed_channel");
                queryBuilder.setProjectionMap(channelProjectionMap);
                break;
            case 2:
                queryBuilder.setTables("youtubefeed_channel");
                // The # pattern only matches digits, so the concatenated segment is always a
                // numeric comparison.
                queryBuilder.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;
            case 3:
                queryBuilder.setTables("youtubefeed_entry");
                queryBuilder.setProjectionMap(entryProjectionMap);
                // Entries default to newest first by pubdate. Channel and single-row queries have
                // no default order.
                defaultSortOrder = "pubdate DESC";
                break;
            case 4:
                queryBuilder.setTables("youtubefeed_entry");
                queryBuilder.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;
            case 5:
                queryBuilder.setTables("youtubefeed_entry");
                queryBuilder.appendWhere("channel_id=" + uri.getPathSegments().get(1));
                queryBuilder.setProjectionMap(entryProjectionMap);
                defaultSortOrder = "pubdate DESC";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // If no sort order is specified use the default
        String orderBy;
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = defaultSortOrder;
        } else {
            orderBy = sortOrder;
        }

        // Get the database and run the query
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = queryBuilder.query(db, projection, selection, selectionArgs, null, null, orderBy);

        // Tell the cursor what uri to watch, so it knows when its source data changes
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    /**
     * Returns true if any listed column differs. A null on exactly one side counts as a change,
     * and null on both sides does not. Example: stored thumb null and new thumb "" is a change;
     * stored title "A" and new title "A" is not.
     */
    private static boolean hasChanges(Map<String, String> oldValues, ContentValues newValues, List<String> columnNames) {
        boolean changes = false;
        for (String columnName : columnNames) {
            Object oldValue = oldValues.get(columnName);
            Object newValue = newValues.get(columnName);
            if ((oldValue != null) && (newValue != null)) {
                if (!oldValue.equals(newValue))
                    changes = true;
            } else if (oldValue != newValue) {
                changes = true;
            }
        }
        return changes;
    }

    /**
     * Returns the entry in this channel with the given video_id as column-to-string pairs, with
     * _id included, or null. A null or empty video_id is never looked up, so such entries always
     * insert as new rows.
     */
    private static Map<String, String> findEntry(SQLiteDatabase db, long channelId, String uniqueId) {
        Cursor cursor = null;

        Map<String, String> result = null;

        if ((uniqueId != null) && (uniqueId.length() > 0)) {
            try {
                List<String> paramsList = new ArrayList<String>();

                paramsList.add(uniqueId);
                paramsList.add(Long.toString(channelId));

                cursor = db.rawQuery("SELECT * FROM youtubefeed_entry WHERE video_id=? AND channel_id=?", paramsList.toArray(new String[paramsList.size()]));
                if (cursor.moveToFirst()) {
                    Long id = cursor.getLong(0); // _id
                    result = new HashMap<String, String>();
                    result.put("_id", Long.toString(id));
                    // Starts at 1 because _id, column 0, was stored above.
                    for (int i = 1; i < cursor.getColumnCount(); i++) {
                        String columnName = cursor.getColumnName(i);
                        String columnValue = cursor.getString(i);
                        result.put(columnName, columnValue);
                    }
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }

        return result;
    }

    /**
     * Returns the _id of the channel with this title or this link, or null.
     */
    private static Long findChannelId(SQLiteDatabase db, String title, String link) {
        Cursor cursor = null;

        Long id = null;

        try {
            cursor = db.rawQuery("SELECT * FROM youtubefeed_channel WHERE title=? OR link=?", new String[] {title, link});
            if (cursor.moveToFirst()) {
                id = cursor.getLong(0); // _id
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return id;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        // Defaults are added to a copy, so the caller's ContentValues is left untouched and can
        // still show below which keys were really supplied.
        ContentValues values;

        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        Uri itemUri;
        long rowId;
        SQLiteDatabase db;

        switch (uriMatcher.match(uri)) {
            case 1:
                // A channel inserted without a title gets the system "untitled" string. Because
                // lookup matches title OR link, a later titleless insert returns this same row.
                if (!values.containsKey("title")) {
                    values.put("title", Resources.getSystem().getString(android.R.string.untitled));
                }
                if (!values.containsKey("link"))
                    values.put("link", "");
                if (!values.containsKey("last_update"))
                    values.put("last_update", "");

                db = dbHelper.getWritableDatabase();

                // An existing match is returned as is: its stored values are not updated and no
                // change is notified.
                Long existingChannelId = findChannelId(db, (String)values.get("title"), (String)values.get("link"));

                if (existingChannelId == null) {
                    rowId = db.insert("youtubefeed_channel", "title", values);

                    if (rowId < 0)
                        throw new IllegalStateException("could not insert content values: " + values);

                    itemUri = ContentUris.withAppendedId(FeedContract.Channel.CONTENT_URI, rowId);
                    assert itemUri != null;
                    getContext().getContentResolver().notifyChange(itemUri, null);
                } else {
                    itemUri = ContentUris.withAppendedId(FeedContract.Channel.CONTENT_URI, existingChannelId);
                }
                break;
            case 3:
                // The (Long) cast below means a caller-supplied channel_id must be stored as a
                // Long.
                if (!values.containsKey("channel_id"))
                    values.put("channel_id", 0L);
                if (!values.containsKey("title")) {
                    values.put("title", Resources.getSystem().getString(android.R.string.untitled));
                }
                if (!values.containsKey("video_id"))
                    values.put("video_id", "");
                if (!values.containsKey("description"))
                    values.put("description", "");
                if (!values.containsKey("pubdate"))
                    values.put("pubdate", DateParser.now());
                if (!values.containsKey("thumb"))
                    values.put("thumb", "");
                if (!values.containsKey("has_been_read"))
                    values.put("has_been_read", false);
                // An empty last_update counts as missing, so every insert path stamps the row with
                // the current time.
                if ( (!values.containsKey("last_update")) || (values.get("last_update").equals("")) )
                    values.put("last_update", DateParser.now());

                Long existingEntryId = null;

                db = dbHelper.getWritableDatabase();

                // Deduplication key: the same video_id within the same channel.
                Map<String, String> existingEntry = findEntry(db, (Long) values.get("channel_id"), (String) values.get("video_id"));
                if (existingEntry == null) {
                    try {
                        rowId = db.insert("youtubefeed_entry", "title", values);

                        if (rowId < 0)
                            throw new IllegalStateException("could not insert content values: " + values);

                        itemUri = ContentUris.withAppendedId(FeedContract.Entry.CONTENT_URI, rowId);

                        db.update("youtubefeed_entry", values, "_id=?", new String[]{String.valueOf(rowId)});
                        assert itemUri != null;
                        getContext().getContentResolver().notifyChange(itemUri, null);
                    } catch (Exception e) {
                        // Wraps any failure in IllegalStateException and keeps the cause.
                        throw new IllegalStateException(e.getMessage(), e);
                    }
                } else {
                    String idString = existingEntry.get("_id");
                    if (idString != null)
                        existingEntryId = Long.parseLong(idString);

                    // The strong columns are those whose change notifies observers. description
                    // and last_update are weak: they trigger a silent rewrite. A refetch without
                    // last_update gets the current time, so the row is quietly rewritten whenever
                    // the stored stamp differs.
                    List<String> strongColumns = Arrays.asList("title", "video_id", "pubdate", "thumb");
                    // Strong columns will trigger a UI update
                    boolean strongChanges = hasChanges(existingEntry, values, strongColumns);
                    boolean changes = strongChanges;
                    if (!changes) {
                        List<String> columns = Arrays.asList("description", "last_update");
                        boolean weakChanges = hasChanges(existingEntry, values, columns);

                        changes = weakChanges;
                    }
                    if (changes) {
                            itemUri = ContentUris.withAppendedId(FeedContract.Entry.CONTENT_URI, existingEntryId);

                            // The read flag's default is for new rows: a refetch keeps the stored one.
                            if ((initialValues == null) || (!initialValues.containsKey("has_been_read")))
                                values.remove("has_been_read");
                            db.update("youtubefeed_entry", values, "_id=?", new String[]{String.valueOf(existingEntryId)});

                            assert itemUri != null;
                            if (strongChanges)
                                getContext().getContentResolver().notifyChange(itemUri, null);
                    } else {
                        // Nothing differs, so the existing row's URI is returned without a write.
                        itemUri = ContentUris.withAppendedId(FeedContract.Entry.CONTENT_URI, existingEntryId);
                    }
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return itemUri;
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count;
        switch (uriMatcher.match(uri)) {
            case 1:
                count = db.delete("youtubefeed_channel", where, whereArgs);
                break;
            case 2:
                String segment = uri.getPathSegments().get(1);
                count = db.delete("youtubefeed_channel", "_id=" + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
                break;
            case 3:
                count = db.delete("youtubefeed_entry", where, whereArgs);
                break;
            case 4:
                segment = uri.getPathSegments().get(1);
                count = db.delete("youtubefeed_entry", "_id=" + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count;
        switch (uriMatcher.match(uri)) {
            case 1:
                count = db.update("youtubefeed_channel", values, where, whereArgs);
                break;
            case 2:
                String segment = uri.getPathSegments().get(1);
                count = db.update("youtubefeed_channel", values, "_id=" + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
                break;
            case 3:
                count = db.update("youtubefeed_entry", values, where, whereArgs);
                break;
            case 4:
                segment = uri.getPathSegments().get(1);
                count = db.update("youtubefeed_entry", values, "_id=" + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only single-entry URIs are accepted. A FileNotFoundException from the helper is rethrown
        // without its message.
        if (uriMatcher.match(uri) != 4)
            throw new IllegalArgumentException("openFile only supported for entry id");

        try {
            return openFileHelper(uri, mode);
        } catch (FileNotFoundException e) {
            throw new FileNotFoundException();
        }
    }
}
