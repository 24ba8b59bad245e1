/*
 * Abstract base activity that lists the video entries of one feed URL, which a subclass supplies
 * along with the adapter and progress views. onCreate builds the list, registers the start
 * receiver, runs refreshFeed and then starts a CursorLoader over the entry rows of the resolved
 * channel. refreshFeed finds or creates the channel row and skips the fetch when the last one
 * ended under five minutes ago, unless forced. Otherwise it registers a response receiver, blanks
 * last_update and starts YouTubeService. When the service reports completion, the receiver stops
 * the spinner, unregisters itself and stamps last_update. onPause tears down both receivers and
 * stops the service, and onResume registers again and refreshes.
 */
package com.mivorio.dev137436.app339468;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;

import java.util.Calendar;
import java.util.Date;

public abstract class YouTubeActivityBase extends MivorioActivity implements LoaderManager.LoaderCallbacks {
    /**
     * -1 means not yet resolved, so a value set before onCreate runs is kept instead of being
     * replaced by ThemeResolver.
     */
    int themeId = -1;
    /**
     * Stays -1 until refreshFeed finds the channel row. onCreate calls refreshFeed before
     * initLoader so that the loader's selection uses the resolved id.
     */
    private long channelId = -1;
    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    protected FeedAdapter adapter;
    private int spareCounterQ = 0;
    private int spareCounterR = 0;
    private int spareCounterS = 0;
    private int spareCounterT = 0;
    /**
     * This screen's feed URL, set in onCreate; both receivers compare incoming URLs against it.
     */
    private String feedUrl;
    /**
     * Non-null while a fetch is in flight. refreshFeed returns early while it is set, so the
     * screen runs at most one fetch at a time. On first launch, the onResume call therefore does
     * nothing while onCreate's fetch is running.
     */
    private YouTubeResponseReceiver responseReceiver;
    private YouTubeStartReceiver startReceiver;
    /**
     * Guarded by the null check, so onCreate followed by onResume registers only one receiver.
     */
    private void registerStartReceiver() {
        if (startReceiver == null) {
            IntentFilter rssFilter =
                    new IntentFilter(
                            "com.mivorio.dev137436.app339468.intent.action.FEED_STARTING");
            rssFilter.addCategory(Intent.CATEGORY_DEFAULT);
            startReceiver = new YouTubeStartReceiver();
            registerReceiver(startReceiver, rssFilter);
        }
    }

    protected abstract String getFeedUrl();

    /**
     * force is true only from the refresh menu item. It skips the five-minute throttle and does
     * not call showProgress, because the menu spinner covers that case. Example: last_update 10:00
     * and now 10:03 gives a next date of 10:05, compare is positive and nothing is fetched; at
     * 10:06 compare is negative and the fetch starts.
     */
    public final void refreshFeed(boolean force) {
        if (responseReceiver != null)
            return;
        if (feedUrl == null || feedUrl.equals(""))
            return;

        ContentResolver content = getContentResolver();
        ContentValues cv = new ContentValues();
        cv.put("title", feedUrl);
        cv.put("link", feedUrl);
        // The provider's insert returns the existing row when title or link matches, so this call
        // also finds the channel.
        final Uri uri = content.insert(FeedContract.Channel.CONTENT_URI, cv);

        // True means fetch. It stays false when the channel row cannot be read back, and in that
        // case no service is started.
        boolean checkDates = false;
        final String now = DateParser.now();
        Cursor cursor = content.query(uri, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                channelId = ContentUris.parseId(uri);
                checkDates = true;
                if (!force) {
                    String previousUpdate = cursor.getString(cursor.getColumnIndexOrThrow("last_update"));
                    if ((previousUpdate != null) && (!previousUpdate.equals(""))) {
                        Date previousUpdateDate = DateParser.parse(previousUpdate);
                        if (previousUpdateDate != null) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(previousUpdateDate);
                            calendar.add(Calendar.MINUTE, 5);
                            Date nextUpdateDate = calendar.getTime();
                            Date nowDate = DateParser.parse(now);
                            // If either date fails to parse, compare stays -1 and the feed is
                            // treated as due.
                            int compare = -1;
                            if ((nextUpdateDate != null) && (nowDate != null))
                                compare = nextUpdateDate.compareTo(nowDate);
                            if (compare >= 0)
                                checkDates = false;
                        }
                    }
                }
            }

            cursor.close();
        }

        if (checkDates) {
            if (!force) {
                showProgress();
            }

            IntentFilter rssFilter =
                    new IntentFilter(
                            "com.mivorio.dev137436.app339468.intent.action.FEED_PROCESSED");
            rssFilter.addCategory(Intent.CATEGORY_DEFAULT);
            responseReceiver = new YouTubeResponseReceiver();
            registerReceiver(responseReceiver, rssFilter);

            // Blanking last_update before the service runs means that a fetch cut short by onPause
            // leaves no stamp, so the next unforced refresh fetches again.
            cv = new ContentValues();
            cv.put("last_update", "");
            content.update(FeedContract.Channel.CONTENT_URI, cv, "_id=?", new String[] {""+channelId});

            Intent intent = new Intent(this, YouTubeService.class);
            intent.putExtra("URL", feedUrl);
            intent.putExtra("CHANNEL_ID", channelId);
            intent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);
            startService(intent);
        } else {
            unregisterResponseReceiver();
        }
    }

    protected abstract FeedAdapter createAdapter();

    protected abstract void hideProgress();

    protected abstract void showProgress();

    protected final void unregisterResponseReceiver() {
        if (responseReceiver != null) {
            unregisterReceiver(responseReceiver);
            responseReceiver = null;
        }
    }

    /**
     * Before the menu is inflated there is no item to spin, so the request is kept in
     * refreshPending and onCreateOptionsMenu replays it.
     */
    protected final void showRefreshing() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
            refreshPending = false;
        }
        else {
            refreshPending = true;
        }
    }

    /**
     * Also clears refreshPending, so a start that arrived before the menu existed does not show a
     * spinner after the fetch has finished.
     */
    protected final void stopRefreshing() {
        if (refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, null);
        hideProgress();
        refreshPending = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        feedUrl = getFeedUrl();

        if (themeId == -1)
            themeId = ThemeResolver.resolveThemeId(this);

        // The subclass must have set a content view containing R.id.recycler before calling
        // super.onCreate, or the next line fails on null.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        adapter = createAdapter();
        if (adapter != null)
            recyclerView.setAdapter(adapter);

        registerStartReceiver();
        refreshFeed(false);

        // Same guard as refreshFeed: with no URL there is no channel and no loader.
        if ((feedUrl != null) && (!feedUrl.equals(""))) {
            getSupportLoaderManager().initLoader(1, null, this);
        }

        ActivityUtils.setupAds(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Selects the entries of channelId. If the private preferences hold a date under this
        // channel id's string, only rows whose last_update is at or after that date are kept.
        // Example: channel 7 with a stored value X gives "channel_id = ? AND last_update >= ?" and
        // the arguments {"7", X}.
        final String[] projection = {"_id", "title", "video_id", "description", "pubdate", "thumb"};
        String query = "channel_id = ?";
        String channelIdStr = Long.toString(channelId);
        String[] queryParams = new String[] {channelIdStr};
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev137436.app339468.YouTubeRefreshDates", MODE_PRIVATE);
        String lastUpdate = null;
        if (sp != null)
            lastUpdate = sp.getString(channelIdStr, null);
        if (lastUpdate != null) {
            query += " AND last_update >= ?";
            queryParams = new String[] {channelIdStr, lastUpdate};
        }
        return new CursorLoader(this, FeedContract.Entry.CONTENT_URI, projection, query, queryParams, null);
    }

    private MenuItem refreshItem;
    private boolean refreshPending;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.youtube_feed_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        if (refreshPending)
            showRefreshing();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        Cursor cursor = (Cursor) data;
        // Id 1 is the only loader started, in onCreate.
        switch (loader.getId()) {
            case 1:
                adapter.swapCursor(cursor);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        adapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.refresh:
                refreshFeed(true);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Lives from registerStartReceiver until onPause. It reacts only to FEED_STARTING broadcasts
     * whose URL extra equals this screen's feed.
     */
    public class YouTubeStartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("URL");

            if ((url != null) && (url.equals(feedUrl))) {
                showRefreshing();
            }
        }
    }

    /**
     * Registered by refreshFeed for FEED_PROCESSED broadcasts. A broadcast for this URL with
     * STARTING false ends the fetch: the spinner stops, the receiver removes itself so refreshFeed
     * may run again, and last_update gets the current time, which starts the five-minute throttle.
     */
    public class YouTubeResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("URL");
            boolean starting = intent.getBooleanExtra("STARTING", false);
            if (intent.getAction().equals("com.mivorio.dev137436.app339468.intent.action.FEED_STARTING")) {
                showRefreshing();
            } else if ((url != null) && (url.equals(feedUrl))) {
                if (starting) {
                    showRefreshing();
                } else {
                    stopRefreshing();
                    unregisterResponseReceiver();
                    final String now = DateParser.now();

                    ContentResolver content = getContentResolver();
                    ContentValues cv = new ContentValues();
                    cv.put("last_update", now);
                    content.update(FeedContract.Channel.CONTENT_URI, cv, "_id=?", new String[] {""+channelId});
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stopping the service here means no fetch runs while the screen is hidden. The blanked
        // last_update makes onResume fetch again.
        if (startReceiver != null) {
            unregisterReceiver(startReceiver);
            startReceiver = null;
        }

        unregisterResponseReceiver();

        stopRefreshing();

        Intent intent = new Intent(this, YouTubeService.class);
        stopService(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        registerStartReceiver();
        refreshFeed(false);
    }

    @Override
    protected void onStart() {
        super.onStart();  // Always call the superclass method first
    }

    @Override
    protected void onStop() {
        super.onStop();  // Always call the superclass method first
    }
}
