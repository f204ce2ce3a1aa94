/*
 * Tests the live-channel layer, Player.liveView, through the bridge against a local Streams server
 * and Robolectric's ShadowMediaPlayer. Live runs a worker thread with its own looper, so waits go
 * through run() and until(). These advance the main clock in 50 ms steps and drain that looper at
 * each step. Frames are faked by moving a Host.Texture's timestamp and firing the TextureView's
 * listener; that is how liveReady is reached and how the engine's learned preference builds up.
 * The tests cover first frame and layout, switching engines after a failure, engine choice from
 * the settings, panel keys, and pause and resume.
 */
package app.jalsator.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class LiveTest {
    /**
     * A one-segment live playlist served at both .m3u8 paths.
     */
    static final String LIVE = "#EXTM3U\n#EXT-X-TARGETDURATION:6\n#EXTINF:6.0,\nseg1.ts\n";
    Streams streams;
    ActivityController<Player> controller;
    Player player;
    Player.Playback bridge;
    Live live;

    @Before public void start() throws Exception {
        // Streams takes path/body pairs, and its requested set records which paths were fetched.
        streams = new Streams("/one.m3u8", LIVE, "/two.m3u8", LIVE, "/chan.ts", "stream");
        controller = Host.start();
        player = controller.get();
        bridge = Host.bridge(player);
        live = player.liveView;
    }

    @After public void stop() { streams.close(); }

    /** An address that Android's MediaPlayer (Robolectric's) can play for an hour. */
    String android(String path) {
        String url = streams.url(path);
        // ShadowMediaPlayer needs media info registered for a source before it can prepare it.
        // Here the duration is 3,600,000 ms and the preparation delay 100 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3_600_000, 100));
        return url;
    }

    /**
     * The worker's looper is passed on so that work Live posts there runs in step with the main
     * clock.
     */
    void run(long millis) throws InterruptedException { Host.run(millis, live.worker.getLooper()); }

    void until(java.util.function.BooleanSupplier condition) throws InterruptedException { Host.until(condition, live.worker.getLooper()); }

    void untilPlaying() throws InterruptedException { until(() -> live.mp != null && shadowOf(live.mp).getState() == ShadowMediaPlayer.State.STARTED); }

    void frames(Host.Texture texture, int count) throws InterruptedException {
        // Each frame moves the stamp 40 ms and then runs 100 ms of clock, so 40 frames span about
        // 4 s.
        for (int i = 0; i < count; i++) { Host.draw(live.screen, texture); run(100); }
    }

    void key(int code) {
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    @Test public void tunedChannelPlaysOnAndroidAndReportsItsFirstFrame() throws Exception {
        // With mode 2 and an address the Android player can play, useVlc is expected to stay
        // false.
        bridge.playbackPrefs(2, false);
        bridge.tune(android("/one.m3u8"), 7, "One");
        assertEquals(View.VISIBLE, live.layer.getVisibility());
        Host.Texture texture = Host.show(live.screen);
        untilPlaying();
        assertFalse(live.useVlc);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(live.mp).getState());
        Host.draw(live.screen, texture);
        // The first drawn frame reports liveReady with the channel number given to tune, and the
        // label hides.
        assertEquals("liveReady(7)", Host.script(player));
        assertEquals(View.GONE, live.label.getVisibility());
        Host.size(player);
        // place(x, y, w, h, full): with full true the layer takes the page's whole width. With
        // false, w of 0.5 gives half the width and y of 0.25 gives a top margin of round(0.25 ×
        // height).
        bridge.place(0.5, 0.25, 0.5, 0.5, true);
        assertEquals(player.page.getWidth(), live.layer.getLayoutParams().width);
        bridge.place(0.5, 0.25, 0.5, 0.5, false);
        FrameLayout.LayoutParams window = (FrameLayout.LayoutParams) live.layer.getLayoutParams();
        assertEquals(player.page.getWidth() / 2, window.width);
        assertEquals(Math.round(0.25f * player.page.getHeight()), window.topMargin);
        // noVideo for channel 6 is ignored while 7 plays, so the label only takes the current
        // channel's text.
        bridge.noVideo(6, "old");
        bridge.noVideo(7, "No video");
        assertEquals("No video", live.label.getText().toString());
        bridge.stopLive();
        run(200);
        assertEquals(View.GONE, live.layer.getVisibility());
        assertNull(live.mp);
    }

    @Test public void errorThenStallSwitchEngineOnceThenTheChannelGoesBackToThePage() throws Exception {
        String url = streams.url("/two.m3u8");
        // The Android player is made to fail on this source, so the test expects a switch to
        // useVlc on a new TextureView.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("refused"));
        bridge.playbackPrefs(2, false);
        bridge.tune(url, 3, "Two");
        TextureView first = live.screen;
        Host.show(first);
        until(() -> live.useVlc && live.screen != first);
        assertTrue(live.useVlc);
        assertNotSame(first, live.screen);
        Host.Texture texture = Host.show(live.screen);
        until(() -> streams.requested.contains("/two.m3u8"));
        assertNotNull(live.alternative);
        assertTrue(streams.requested.contains("/two.m3u8"));
        Host.draw(live.screen, texture);
        assertEquals("liveReady(3)", Host.script(player));
        // After 13 s without frames, the page gets liveRecovery and the live view is exhausted
        // with no alternative left, so the engine is switched only once.
        run(13_000);
        assertEquals("liveRecovery(3)", Host.script(player));
        assertTrue(live.exhausted);
        assertNull(live.alternative);
    }

    @Test public void engineFollowsTheSettingsAndTheLearnedAddress() throws Exception {
        // Mode 1 selects useVlc without software, and mode 3, after 125 ms, selects it with
        // software. Mode 0 with tuneXt also selects useVlc, and its .m3u8 address leads to a
        // request for /chan.ts.
        bridge.playbackPrefs(1, false);
        bridge.tune(streams.url("/two.m3u8"), 1, "Two");
        assertTrue(live.useVlc && !live.software);
        bridge.playbackPrefs(3, false);
        bridge.tune(streams.url("/two.m3u8"), 2, "Two");
        Host.idle(125);
        assertTrue(live.useVlc && live.software);
        assertEquals("VLC SW", live.stats());
        bridge.playbackPrefs(0, false);
        bridge.tuneXt(streams.url("/chan.m3u8"), 3, "Chan");
        Host.idle(125);
        Host.show(live.screen);
        until(() -> streams.requested.contains("/chan.ts"));
        assertTrue(live.useVlc);
        assertTrue(streams.requested.contains("/chan.ts"));
        bridge.stopLive();
        bridge.playbackPrefs(0, true);
        // With mode 0 and maxQuality set, tune starts on useVlc. switchDecoder moves it to
        // Android, and after 40 frames vlcPreferred holds FALSE under the url's hashCode. The next
        // tune of that url then starts on Android until clearMediaCache forgets it.
        String one = android("/one.m3u8");
        bridge.tune(one, 4, "One");
        assertTrue(live.useVlc);
        live.switchDecoder();
        Host.Texture texture = Host.show(live.screen);
        untilPlaying();
        frames(texture, 40);
        assertEquals(Boolean.FALSE, live.vlcPreferred.get(one.hashCode()));
        bridge.tune(one, 5, "One");
        assertFalse(live.useVlc);
        bridge.clearMediaCache();
        bridge.tune(one, 6, "One");
        Host.idle(125);
        assertTrue(live.useVlc);
    }

    @Test public void panelButtonsAndKeysReachThePage() throws Exception {
        bridge.playbackPrefs(2, false);
        bridge.tune(android("/one.m3u8"), 9, "One");
        Host.show(live.screen);
        run(1000);
        Host.size(player);
        bridge.place(0, 0, 1, 1, true);
        // DPAD_RIGHT on a full-screen channel opens the panel and asks the page for liveInfo().
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(player.shown());
        assertEquals("liveInfo()", Host.script(player));
        bridge.info("One", "News", 500, "-", "R", "+", "OK", "VLC", 12000);
        // The title is expected to be prefixed with "Android", the engine in use, and the row's
        // fifth child shows the "VLC" argument.
        assertEquals("Android   ·   One", player.title.getText().toString());
        assertEquals("VLC", ((TextView) player.row.getChildAt(4)).getText().toString());
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        // One step right then ENTER presses plus and closes the panel.
        key(KeyEvent.KEYCODE_ENTER);
        assertEquals("liveButton('plus')", Host.script(player));
        assertFalse(player.shown());
        // CHANNEL_DOWN sends minus without the panel being open.
        key(KeyEvent.KEYCODE_CHANNEL_DOWN);
        assertEquals("liveButton('minus')", Host.script(player));
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        // The button three steps left switches the engine, shown by useVlc turning true.
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(live.useVlc);
        live.layer.performClick();
        assertTrue(player.shown());
        // A click on the full-screen layer opens the panel, which hides by itself within 6.6 s.
        Host.idle(6600);
        assertFalse(player.shown());
        bridge.place(0, 0, 0.5, 0.5, false);
        // In a window rather than full screen, a click sends ok to the page instead of opening the
        // panel.
        live.layer.performClick();
        assertEquals("liveButton('ok')", Host.script(player));
    }

    @Test public void pauseReleasesThePlayerAndResumePlaysAgain() throws Exception {
        bridge.playbackPrefs(2, false);
        bridge.tune(android("/one.m3u8"), 4, "One");
        Host.show(live.screen);
        untilPlaying();
        // Pausing releases the MediaPlayer once the worker has run, and resuming starts a new one.
        controller.pause();
        run(200);
        assertNull(live.mp);
        controller.resume();
        untilPlaying();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(live.mp).getState());
    }
}
