/*
 * Exercises the app's reusable views, its link helper, its ringtone service and its interstitial
 * helper under Robolectric with native graphics, so views really draw into bitmaps and hardware
 * canvases report limits. Each test builds its subject directly from a synthetic AttributeSet, a
 * bare Activity or the shared Application. It then checks pixels, offsets, started intents,
 * broadcasts, or private fields read through ReflectionHelpers. The nested Row and Interstitial
 * classes supply the caller-side halves that the divider decoration and the interstitial base
 * class expect. The only state shared between tests is static fields on TextureLimits and
 * InterstitialHelperBase and the Application's recorded intents and broadcasts.
 */
package com.mivorio.dev137436.app339468;

import static com.mivorio.dev137436.app339468.InterstitialCallbackTiming.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RenderNode;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The library parts, each through its own code. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryPartsTest {
    /**
     * Used both as the prefix of service and broadcast keys and as the package whose installer the
     * store link checks.
     */
    private static final String PKG = "com.mivorio.dev137436.app339468";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a one-attribute set holding the raw string value, as it would appear in XML.
     */
    private static AttributeSet attrs(int attr, String value) {
        return Robolectric.buildAttributeSet().addAttribute(attr, value).build();
    }

    @Test
    public void scrimLayoutsPaintTheInsetStrips() {
        AttributeSet set = attrs(R.attr.insetForeground, "#ff00ff00");
        // All three scrim layouts get the same insetForeground colour and must paint identical
        // strips.
        for (ViewGroup view : new ViewGroup[]{new ScrimInsetsFrameLayout(app, set), new ScrimInsetsLinearLayout(app, set),
                new ScrimInsetsRelativeLayout(app, set)}) {
            view.layout(0, 0, 100, 200);
            Bitmap before = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(before));
            // Before any insets arrive, nothing is painted, so the pixel is fully transparent.
            assertEquals(0, before.getPixel(50, 5));
            // With insets left 5, top 10, right 7 and bottom 20 on a 100×200 view, the strips
            // cover rows 0–9, rows 180–199, columns 0–4 and columns 93–99.
            view.dispatchApplyWindowInsets(new WindowInsets.Builder().setSystemWindowInsets(Insets.of(5, 10, 7, 20)).build());
            Bitmap bmp = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bmp));
            // top, bottom, left and right strips; the middle stays clear
            for (int[] p : new int[][]{{50, 9}, {50, 180}, {4, 100}, {93, 100}})
                assertEquals(view.getClass().getSimpleName(), Color.GREEN, bmp.getPixel(p[0], p[1]));
            // The first pixel just inside each strip's edge stays transparent, which pins the
            // strip widths exactly.
            for (int[] p : new int[][]{{50, 10}, {50, 179}, {5, 100}, {92, 100}})
                assertEquals(0, bmp.getPixel(p[0], p[1]));
        }
    }

    @Test
    public void smallViewsDoTheirJobs() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // TintableImageView: a colour or a colour list from its attribute, following the drawable state
        assertEquals(new PorterDuffColorFilter(0xff112233, PorterDuff.Mode.SRC_IN),
                new TintableImageView(activity, attrs(R.attr.tint, "#ff112233")).getColorFilter());
        TintableImageView image = new TintableImageView(activity, attrs(R.attr.tint, "@android:color/primary_text_light"));
        // The expected colour comes from the same colour list for the view's current drawable
        // state. After setEnabled(false), the state changes and the filter must follow.
        int enabled = activity.getColorStateList(android.R.color.primary_text_light).getColorForState(image.getDrawableState(), 0);
        assertEquals(new PorterDuffColorFilter(enabled, PorterDuff.Mode.SRC_IN), image.getColorFilter());
        image.setEnabled(false);
        int disabled = activity.getColorStateList(android.R.color.primary_text_light).getColorForState(image.getDrawableState(), 0);
        // Confirms the list really differs between the two states; otherwise the disabled check
        // would prove nothing.
        assertNotEquals(enabled, disabled);
        assertEquals(new PorterDuffColorFilter(disabled, PorterDuff.Mode.SRC_IN), image.getColorFilter());

        // ScrollingTextView stays focused while another view holds the focus
        FrameLayout root = new FrameLayout(activity);
        ScrollingTextView marquee = new ScrollingTextView(activity);
        View other = new View(activity);
        other.setFocusableInTouchMode(true);
        root.addView(marquee);
        root.addView(other);
        activity.setContentView(root);
        // The other view takes focus, yet the marquee still reports being focused, so its text
        // keeps scrolling.
        assertTrue(other.requestFocus());
        assertTrue(marquee.isFocused());

        // SlidingPanel: duration attribute and the fade animation
        SlidingPanel panel = new SlidingPanel(activity, attrs(R.attr.panelDuration, "750"));
        // The 750 comes from the attribute, while the fade animation's 300 ms is fixed by the
        // panel itself.
        assertEquals(750, (int) ReflectionHelpers.getField(panel, "duration"));
        Animation fade = ReflectionHelpers.getField(panel, "fadeAnimation");
        assertEquals(300, fade.getDuration());

        // MaxTextureSizeLinearLayout: limits from a hardware-accelerated canvas, drawn once
        MaxTextureSizeLinearLayout limits = new MaxTextureSizeLinearLayout(activity, null);
        // A RenderNode recording canvas is hardware-accelerated, so drawing onto it reports real
        // maximum bitmap sizes into the static TextureLimits.
        RenderNode node = new RenderNode("limits");
        node.setPosition(0, 0, 10, 10);
        Canvas gpu = node.beginRecording();
        limits.onDraw(gpu);
        assertTrue(TextureLimits.maxBitmapWidth > 0 && TextureLimits.maxBitmapHeight > 0);
        assertEquals(gpu.getMaximumBitmapWidth(), TextureLimits.maxBitmapWidth);
        assertEquals(gpu.getMaximumBitmapHeight(), TextureLimits.maxBitmapHeight);
        node.endRecording();
        // After its one draw, the layout turns drawing off, so onDraw is not called again.
        assertTrue(limits.willNotDraw());
    }

    @Test
    public void nestedScrollWebViewHandsDragsToItsParent() {
        List<String> calls = new ArrayList<>();
        // The parent accepts only vertical nested scrolls, consumes half of each pre-scroll dy,
        // and logs every callback it gets.
        FrameLayout parent = new FrameLayout(app) {
            @Override
            public boolean onStartNestedScroll(View child, View target, int axes) {
                return axes == View.SCROLL_AXIS_VERTICAL;
            }

            @Override
            public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
                consumed[1] = dy / 2;
                calls.add("pre " + dy);
            }

            @Override
            public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
                calls.add("scroll " + dyConsumed + " " + dyUnconsumed);
            }

            @Override
            public void onStopNestedScroll(View child) {
                calls.add("stop");
            }
        };
        NestedScrollWebView web = new NestedScrollWebView(app);
        parent.addView(web);
        long t = SystemClock.uptimeMillis();
        // The finger goes down at y 100, moves to 150 and lifts. The 50 px downward move reports
        // dy = -50, and the parent consumes -50 / 2 = -25. The web view at its top cannot scroll,
        // so it reports 0 consumed and -25 unconsumed, and the lift stops the nested scroll.
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 100}, {MotionEvent.ACTION_MOVE, 150}, {MotionEvent.ACTION_UP, 150}})
            web.onTouchEvent(MotionEvent.obtain(t, t, e[0], 10, e[1], 0));
        // dragging down at the top: the parent takes half first, the rest is left unconsumed
        assertEquals(List.of("pre -50", "scroll 0 -25", "stop"), calls);
    }

    @Test
    public void dividerDecorationOffsetsAndDrawsSelectableRows() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // Three rows at least 50 px tall; only row 1, with view type 1, is selectable.
        list.setAdapter(new RecyclerView.Adapter<Row>() {
            @Override
            public Row onCreateViewHolder(ViewGroup parent, int viewType) {
                View v = new View(activity);
                v.setMinimumHeight(50);
                return new Row(v, viewType == 1);
            }

            @Override
            public void onBindViewHolder(Row holder, int position) {
            }

            @Override
            public int getItemViewType(int position) {
                return position == 1 ? 1 : 0;
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        // Horizontal padding of 4 and 6 bounds the divider to x 4 through 200 - 6 = 194.
        list.setPadding(4, 0, 6, 0);
        // Measures and lays out so the children exist and sit at tops 0, 50 and 100 before offsets
        // are asked for.
        list.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 200, 400);
        SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(activity, null, LinearLayoutManager.VERTICAL);
        int pad = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        // h is the height of the theme's list divider, which the decoration draws between rows.
        int h = activity.obtainStyledAttributes(new int[]{android.R.attr.listDivider}).getDrawable(0).getIntrinsicHeight();
        Rect out = new Rect();
        // Each pair is the expected top and bottom offset. The selectable row gets padding on both
        // sides of the divider plus its height above it, and the last row gets padding below.
        int[][] expected = {{0, 0}, {2 * pad + h, 0}, {0, pad}}; // row 0 skipped, row 1 selectable, row 2 last
        for (int i = 0; i < 3; i++) {
            decoration.getItemOffsets(out, list.getChildAt(i), list, new RecyclerView.State());
            assertEquals(new Rect(0, expected[i][0], 0, expected[i][1]), out);
        }
        decoration.onDraw(new Canvas(Bitmap.createBitmap(200, 400, Bitmap.Config.ARGB_8888)), list, new RecyclerView.State());
        android.graphics.drawable.Drawable divider = ReflectionHelpers.getField(decoration, "divider");
        // Row 1's top is at 50, so the divider spans y 50 - h to 50, and x 4 to 194 inside the
        // padding.
        assertEquals(new Rect(4, 50 - h, 194, 50), divider.getBounds()); // in the gap above row 1, not over it
    }

    /**
     * Holder carrying the Selectable flag that the decoration reads for each child.
     */
    static class Row extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.Selectable {
        final boolean selectable;

        Row(View v, boolean selectable) {
            super(v);
            this.selectable = selectable;
        }

        @Override
        public boolean isSelectable() {
            return selectable;
        }
    }

    @Test
    public void glideModuleIsRegisteredAndPrefersArgb8888() {
        // ManifestParser reads the GlideModule declared in the manifest's metadata; exactly one is
        // expected.
        List<GlideModule> modules = new ManifestParser(app).parse();
        assertEquals(1, modules.size());
        GlideBuilder builder = new GlideBuilder(app);
        modules.get(0).applyOptions(app, builder);
        // The decode format is private in GlideBuilder, so it is read by reflection after
        // applyOptions has run.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(builder, "decodeFormat"));
    }

    @Test
    public void marketLinkOpensTheStoreOrTheWeb() {
        String sublink = app.getString(R.string.Market103074_sublink);
        // With activity checking on, startActivity only succeeds when a registered handler
        // matches, so the handlers present decide which link is used.
        shadowOf(app).checkActivities(true);
        // With only a web handler, the helper falls back to the web store page.
        addHandler("browser", "http");
        new Market103074().runIntent(app);
        assertEquals("http://play.google.com/store/apps/" + sublink, shadowOf(app).getNextStartedActivity().getDataString());
        // Once a market handler exists, the market link wins. It is started with NEW_TASK because
        // the helper starts it from the Application context.
        addHandler("store", "market");
        new Market103074().runIntent(app);
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("market://" + sublink, store.getDataString());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, store.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        // installed from the Amazon store: its own link, to the web page when its app is missing
        app.getPackageManager().setInstallerPackageName(PKG, "com.amazon.venezia");
        new Market103074().runIntent(app);
        assertEquals("http://www.amazon.com/gp/mas/dl/android?p=" + PKG, shadowOf(app).getNextStartedActivity().getDataString());
    }

    /**
     * Registers a placeholder activity whose VIEW filter, with the DEFAULT category and the given
     * scheme, lets intents with that scheme resolve.
     */
    private void addHandler(String name, String scheme) {
        ComponentName component = new ComponentName("com.example." + name, "com.example." + name + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    @Test
    public void ringtoneServiceSetsTheSoundOrReportsAnError() throws Exception {
        // 5000 seeded random bytes give reproducible content whose exact copy to the resolver can
        // be checked.
        byte[] audio = new byte[5000];
        new java.util.Random(3).nextBytes(audio);
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        // the service's own resolver numbers its first insert 1
        Uri sound = Uri.parse("content://media/external_primary/audio/media/1");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Captures whatever the service writes to the new media entry, so the bytes can be
        // compared after the download.
        resolver.registerOutputStream(sound, written);
        try (TestServer server = new TestServer().serve("/tone.mp3", 200, "audio/mpeg", audio)) {
            setRingtone(remote(server.url("/tone.mp3")), RingtoneManager.TYPE_NOTIFICATION);
            // On success the service broadcasts RINGTONE_SET, makes the inserted entry the default
            // notification sound, copies the bytes unchanged and flags the insert IS_NOTIFICATION.
            assertEquals(PKG + ".SetRingtoneService.RINGTONE_SET", lastBroadcast().getAction());
            assertEquals(sound, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
            assertArrayEquals(audio, written.toByteArray());
            assertEquals(true, resolver.getInsertStatements().get(0).getContentValues().getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));

            // A path the server does not serve ends in the ERROR broadcast, and the alarm default
            // is left unset.
            setRingtone(remote(server.url("/missing.mp3")), RingtoneManager.TYPE_ALARM);
            assertEquals(PKG + ".SetRingtoneService.ERROR", lastBroadcast().getAction());
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        }
    }

    /**
     * Builds a remote item with only a URI and a title, which is all the service and the receiver
     * need here.
     */
    private static AudioItem remote(String url) {
        AudioItem.Builder b = new AudioItem.Builder();
        b.uri = url;
        b.title = "Tone";
        return b.build();
    }

    /**
     * Returns the most recent broadcast, which here is the service's outcome; it throws if nothing
     * was sent.
     */
    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    private void setRingtone(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class).putExtra(PKG + ".SetRingtoneService.AUDIO_ITEM", item)
                .putExtra(PKG + ".SetRingtoneService.RINGTONE_TYPE", type);
        // Creates the service and delivers one start command with flags 0 and startId 1. The work
        // runs on the service's own looper, so that looper is idled until the job finishes.
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1).get();
        Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
        shadowOf(looper).idle();
    }

    /** The caller's part: an ad that is shown (or not), and a log of when the callback runs. */
    static class Interstitial extends InterstitialHelperBase {
        /**
         * Decides at which point show() or the ad events run the callback.
         */
        final InterstitialCallbackTiming timing;
        /**
         * Whether the fake ad counts as loaded, and therefore as shown.
         */
        final boolean shows;
        /**
         * Records the order of show, fail, close and callback events as single words.
         */
        final List<String> log = new ArrayList<>();

        Interstitial(InterstitialCallbackTiming timing, boolean shows) {
            this.timing = timing;
            this.shows = shows;
        }

        @Override
        protected InterstitialCallbackTiming getCallbackTiming() {
            return timing;
        }

        @Override
        protected boolean isEnabled() {
            return true;
        }

        @Override
        protected boolean isLoaded(Activity activity) {
            return shows;
        }

        @Override
        protected boolean showInterstitial(Activity activity) {
            // Logs the attempt, then reports the ad shown exactly when it is loaded.
            log.add("show");
            return isLoaded(activity);
        }

        /**
         * Calls show with a logging callback, then fires one failure and two closes, logging each
         * event just before it. The callback's place in the log shows when it ran, and the
         * repeated close shows it runs only once.
         */
        String run() {
            // The overrides never read the activity, so null is passed.
            show(null, () -> log.add("CALLBACK"));
            log.add("fail");
            onAdFailed();
            log.add("close");
            onAdClosed();
            log.add("close");
            onAdClosed();
            return String.join(" ", log);
        }
    }

    @Test
    public void interstitialRunsTheCallbackOnceAtItsTimeAndCapturesThePausedItem() {
        assertEquals("CALLBACK show fail close close", new Interstitial(RUN_BEFORE_SHOWING, true).run());
        assertEquals("show CALLBACK fail close close", new Interstitial(RUN_AFTER_SHOWING, true).run());
        assertEquals("show fail close CALLBACK close", new Interstitial(RUN_ON_CLOSED, true).run());
        assertEquals("show fail CALLBACK close close", new Interstitial(RUN_ON_CLOSED_OR_FAILED, true).run());
        // When the ad is not loaded, RUN_ON_CLOSED runs the callback right after the failed show
        // instead of waiting for a close.
        assertEquals("show CALLBACK fail close close", new Interstitial(RUN_ON_CLOSED, false).run());

        // With capturing on, the helper's receiver keeps the item from a Paused state broadcast;
        // of two such pauses, only the first item is kept.
        InterstitialHelperBase.capturePending = true;
        InterstitialHelperBase.registerStateReceiver(app);
        AudioItem first = remote("http://example.com/1.mp3");
        for (AudioItem item : new AudioItem[]{first, remote("http://example.com/2.mp3")})
            app.sendBroadcast(new Intent(PKG + ".broadcast.STATE_CHANGED").addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra(PKG + ".extra.STATE", "Paused").putExtra(PKG + ".extra.CURRENT_ITEM", item));
        // Delivers the two queued broadcasts to the receiver before it is unregistered.
        shadowOf(Looper.getMainLooper()).idle();
        // Unregisters the static receiver so later tests' broadcasts do not reach it.
        InterstitialHelperBase.unregisterStateReceiver(app);
        assertEquals(first, InterstitialHelperBase.pausedAudioItem);
    }
}
