/*
 * Robolectric tests that drive small callback and task classes directly and check what they
 * visibly do. They cover which key replies count as handled, what a deferred key task synthesizes,
 * and when the engine loader reports completion. They also cover how the first frame removes the
 * overlay, where window layout info goes, and how records match an entry.
 */
package app.platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.fonts.Font;
import android.media.ImageReader;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import global.AppContext;

import io.flutter.embedding.engine.renderer.k_2;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import layout.LayoutTracker;

import loader.EngineLoader;

import model.Entry;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import records.NamedRecord;

import startup.StartupHandler;

import support.KeyMapping;

import windowinfo.LayoutInfo;

@RunWith(RobolectricTestRunner.class)
public class EngineCallbacksTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Collects each completion value in call order for the key-reply test.
     */
    private final List<Boolean> completed = new ArrayList<>();

    @Test
    public void keyRepliesCompleteOnceWithHandled() throws Exception {
        ByteBuffer one = ByteBuffer.wrap(new byte[] {1});
        // Reading the byte moves the position to the end; the first expected true shows the
        // handled byte is still read.
        one.get();
        new KeyReplyHandler(completed::add).onReply(one);
        new KeyReplyHandler(completed::add).onReply(ByteBuffer.wrap(new byte[] {0}));
        new KeyReplyHandler(completed::add).onReply(ByteBuffer.allocate(0));
        new KeyReplyHandler(completed::add).onReply(null);
        // The outer handler wraps an inner one built around the same callback, so JSON replies
        // land in the same list.
        ChannelCallHandler json = new ChannelCallHandler(0, new ChannelCallHandler(0, (keys.ResponseCallback) completed::add));
        json.onKeyReply(new JSONObject("{\"handled\":true}"));
        json.onKeyReply(null);
        json.onKeyReply(new JSONObject("{}"));
        // Expected order: handled byte, zero byte, empty buffer, null buffer, then JSON with
        // handled true, null JSON and JSON without the key; only an explicit handled value counts
        // as true.
        assertEquals(List.of(true, false, false, false, true, false, false), completed);
    }

    @Test
    public void deferredKeyTasksSynthesizeAKeyUp() {
        KeySynthesizer synthesizer = new KeySynthesizer();
        KeyEvent event = new KeyEvent(100, 250, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0);
        new DeferredTask(synthesizer, new KeyMapping(0x61), 7, event, 0).run();
        new DeferredTask(synthesizer, new KeyMapping(0x62), 8, event, 1).run();
        // Each record holds the mapping's value, the task's number and the event time 250, not the
        // down time 100.
        assertArrayEquals(new long[] {0, 0x61, 7, 250}, synthesizer.synthesized.get(0));
        assertArrayEquals(new long[] {0, 0x62, 8, 250}, synthesizer.synthesized.get(1));
    }

    @Test
    public void loaderCompletionWaitsForInitialization() throws Exception {
        AppContext.context = context;
        Handler main = new Handler(Looper.getMainLooper());
        // Runnable::run as the executor makes loader work run inline on the test thread.
        EngineLoader loader = new EngineLoader(Runnable::run);
        StartupHandler startup = new StartupHandler();
        // Before settings is set, the task fails.
        assertThrows(IllegalStateException.class, () -> new DeferredTask(startup, loader, main, 1).run());

        loader.settings = new Object();
        new DeferredTask(startup, loader, main, 1).run();
        assertTrue(loader.initialized);
        // Initialization happens right away, but completion is posted to the main looper and shows
        // only after idle.
        assertFalse(startup.completed);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(startup.completed);

        StartupHandler again = new StartupHandler();
        // A second startup on an already initialized loader still completes through the main
        // looper.
        new DeferredTask(again, loader, main, 2).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(again.completed);

        // Kind 3 run off the main thread must fail; FutureTask wraps the IllegalStateException in
        // an ExecutionException.
        FutureTask<Object> offMain = new FutureTask<>(new DeferredTask(again, loader, main, 3), null);
        new Thread(offMain).start();
        assertTrue(assertThrows(ExecutionException.class, offMain::get).getCause() instanceof IllegalStateException);
    }

    @Test
    public void firstFrameTearsTheOverlayDown() {
        EngineView view = new EngineView(context);
        OverlaySurface overlay = new OverlaySurface(context, ImageReader.newInstance(1, 1, PixelFormat.RGBA_8888, 1));
        view.overlay = overlay;
        view.addView(overlay);
        k_2 renderer = new k_2();
        int[] detached = {0};
        // The callback counts how many times it is invoked.
        FirstFrameListener listener = new FirstFrameListener(view, renderer, () -> detached[0]++);
        renderer.listeners.add(listener);
        listener.b();
        // Expected: the listener is gone from the renderer, the callback ran once, the overlay no
        // longer draws, is dropped from the view and is no longer a child.
        assertTrue(renderer.listeners.isEmpty());
        assertEquals(1, detached[0]);
        assertTrue(overlay.willNotDraw());
        assertNull(view.overlay);
        assertEquals(0, view.getChildCount());

        view.overlay = overlay;
        // When the overlay is also the view's current surface, the callback still runs but the
        // overlay is kept.
        view.surface = overlay;
        new FirstFrameListener(view, renderer, () -> detached[0]++).b();
        assertEquals(2, detached[0]);
        assertSame(overlay, view.overlay);
    }

    @Test
    public void windowInfoGoesToTheViewOrTheTracker() {
        LayoutInfo info = new LayoutInfo();
        EngineView view = new EngineView(context);
        LayoutTracker tracker = new LayoutTracker();
        // Kind 0 routes the info to the view and kind 1 to the tracker; the same object arrives in
        // each.
        new WindowInfoConsumer(0, view).accept(info);
        new WindowInfoConsumer(1, tracker).accept(info);
        assertSame(info, view.displayFeatures);
        assertSame(info, tracker.info);
    }

    /**
     * Native graphics mode is needed so that text shaping and font building run against actual
     * graphics code.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void platformHelpersShapeAndCopyTheFirstFont() throws Exception {
        Font font = PlatformHelpers.firstGlyphFont(PlatformHelpers.shapeTextRun(new Paint()));
        assertNotNull(PlatformHelpers.newFontBuilder(font).build());
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        PlatformHelpers.includeOtherUidNetworks(builder);
        // Inequality with a default request shows the helper changed the builder.
        assertNotEquals(new NetworkRequest.Builder().build(), builder.build());
    }

    @Test
    public void recordsMatchByEitherNameWhenTheyApply() {
        Entry entry = new Entry("prayer", "salah");
        // A record matches by either the entry's name or its other name.
        assertEquals(1, new ChannelCallHandler(0, entry).matchEvent(new NamedRecord("prayer", true)));
        assertEquals(1, new ChannelCallHandler(0, entry).matchEvent(new NamedRecord("salah", true)));
        assertEquals(0, new ChannelCallHandler(0, entry).matchEvent(new NamedRecord("fasting", true)));
        // A record whose applies flag is false does not match, even with the right name.
        assertEquals(0, new ChannelCallHandler(0, entry).matchEvent(new NamedRecord("prayer", false)));
        // A null record name throws instead of returning 0.
        assertThrows(NullPointerException.class, () -> new ChannelCallHandler(0, entry).matchEvent(new NamedRecord(null, true)));
    }
}
