/*
 * Tests Vod playback through Player against a loopback Streams server. The server holds a master
 * playlist with two audio renditions and one subtitle track, a one-minute media playlist and a
 * one-second one. Each test starts a video through the page bridge as the page does and gives it
 * its display through Host. It then advances either the main looper or the video's own looper
 * thread until a condition holds. The activity's preferences hold saved positions under the video
 * id and remembered tracks, and tests preset and read them.
 */
package app.jalsator.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VodTest {
    /**
     * Audio group a lists Nederlands then English, subtitle group s has English, and the single
     * 720p variant is movie/v.m3u8, relative to the master's address.
     */
    static final String MOVIE = "#EXTM3U\n"
            + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"Nederlands\",URI=\"nl.m3u8\"\n"
            + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"English\",URI=\"en.m3u8\"\n"
            + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"s\",NAME=\"English\",URI=\"sub.m3u8\"\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=1280x720,AUDIO=\"a\",SUBTITLES=\"s\"\nmovie/v.m3u8\n";
    /**
     * Six 10 s segments with an end marker, so a length of 60 000 ms.
     */
    static final String MINUTE = "#EXTM3U\n#EXT-X-TARGETDURATION:10\n" + "#EXTINF:10.0,\ns.ts\n".repeat(6) + "#EXT-X-ENDLIST\n";
    /**
     * A single 1 s segment, so playback reaches its end quickly.
     */
    static final String SECOND = "#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXTINF:1.0,\ns.ts\n#EXT-X-ENDLIST\n";
    Streams streams;
    ActivityController<Player> controller;
    Player player;
    Player.Playback bridge;
    SharedPreferences saved;

    @Before public void start() throws Exception {
        // Vod's fit() sets new layout params on every layout, so a frame is always pending; the display's
        // frames then run as the clock moves, instead of moving the clock themselves.
        ShadowChoreographer.setPaused(true);
        // /movie/v.m3u8 is where the variant line of /movie.m3u8 resolves to.
        streams = new Streams("/movie.m3u8", MOVIE, "/movie/v.m3u8", MINUTE, "/second.m3u8", SECOND);
        controller = Host.start();
        player = controller.get();
        bridge = Host.bridge(player);
        saved = player.getPreferences(0);
    }

    @After public void stop() { streams.close(); }

    /** Starts a video as the page does and gives it its display once the host would. */
    Vod play(String url, String id) throws InterruptedException {
        bridge.start(url, id, false);
        Vod video = player.video;
        Host.show(video.screen);
        // Returns once ready, once the display was dropped, or once only the Android player is in
        // use.
        until(video, () -> video.ready || video.screen == null || video.nativeOnly);
        return video;
    }

    /**
     * Advances the video's own looper thread, not the main looper.
     */
    void run(Vod video, long millis) throws InterruptedException { Host.run(millis, video.thread.getLooper()); }

    void until(Vod video, java.util.function.BooleanSupplier condition) throws InterruptedException { Host.until(condition, video.thread.getLooper()); }

    void key(int code) {
        // Sends a down and an up event, as a remote key press does.
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    @Test public void movieResumesOnVlcAndReportsItsFirstFrame() throws Exception {
        // A saved 30 s position for m1, which playback is expected to resume from.
        saved.edit().putInt("m1", 30_000).apply();
        bridge.start(streams.url("/movie.m3u8"), "m1", false);
        Vod video = player.video;
        // The page is hidden as soon as a video starts.
        assertEquals(View.INVISIBLE, player.page.getVisibility());
        Host.Texture texture = Host.show(video.screen);
        until(video, () -> video.ready && !video.pendingVlcSeek);
        assertTrue(video.ready && !video.nativeOnly && !video.pendingVlcSeek);
        assertEquals(60_000, video.duration);
        // The tolerance covers time played between the seek and this check.
        assertTrue(Math.abs(video.position - 30_000) < 2500);
        Host.draw(video.screen, texture);
        // Drawing a frame must make the host run played() in the page.
        assertEquals("played()", Host.script(player));
    }

    @Test public void keysStepTenSecondsAndPauseAndPlay() throws Exception {
        Vod video = play(streams.url("/movie.m3u8"), "m2");
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        // Two right presses add 10 s each to the target, counted from the position where the burst
        // of presses began.
        assertEquals(20_000, video.target - video.burstBase);
        run(video, 1500);
        assertTrue(video.position >= 20_000 && video.position < 24_000);
        // From about 21.5 s, rewind steps back 10 s; after 1.5 s more the position is near 13 s,
        // inside 10 to 14 s.
        key(KeyEvent.KEYCODE_MEDIA_REWIND);
        run(video, 1500);
        assertTrue(video.position >= 10_000 && video.position < 14_000);
        key(KeyEvent.KEYCODE_ENTER);
        // Enter toggles to paused and must store the exact current position under m2.
        assertFalse(video.wanted || video.vlc.isPlaying());
        assertEquals(video.position, saved.getInt("m2", 0));
        key(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(video.wanted && video.vlc.isPlaying());
    }

    @Test public void audioOnlyKeepsPlayingWithoutFrames() throws Exception {
        // Plays the variant directly with the third argument true, which this test treats as audio
        // only.
        bridge.start(streams.url("/movie/v.m3u8"), "a1", true);
        Vod audio = player.video;
        Host.show(audio.screen);
        until(audio, () -> audio.ready);
        // 14 s on the main looper; with no frames drawn, retries must stay zero and the clock must
        // pass 12 s.
        Host.run(14_000);
        assertEquals(0, audio.retries);
        assertTrue(audio.vlc.isPlaying() && audio.position > 12_000);
    }

    @Test public void trackChoiceIsRememberedPerVideo() throws Exception {
        Vod video = play(streams.url("/movie.m3u8"), "m3");
        key(KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("✓  Audio   ·   Nederlands", menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(1);
        // The key joins vlc, the group a and the id m3; the value is index|name.
        assertEquals("1|English", saved.getString("tracks.vlc.a.m3", ""));
        player.closeVideo();
        video = play(streams.url("/movie.m3u8"), "m3");
        // Replaying m3 restores audio index 1, English.
        assertEquals(1, video.vlc.getAudioTrack());
    }

    @Test public void failedVlcFallsBackToAndroidAndTwoFailedRestartsGiveUp() throws Exception {
        String url = streams.url("/gone.m3u8");
        // /gone.m3u8 is a 404 on Streams, so the VLC player fails, while the Android MediaPlayer
        // shadow is given 600 000 ms of media at that URL.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(600_000, 100));
        Vod video = play(url, "m4");
        assertTrue(video.nativeOnly);
        Host.show(video.screen);
        run(video, 1000);
        assertTrue(video.ready);
        assertEquals(600_000, video.duration);
        player.closeVideo();
        String broken = streams.url("/broken.m3u8");
        // This URL fails on the Android player too, so the restarts below must end with the video
        // given up.
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken), new IOException("refused"));
        video = play(broken, "m5");
        // Each restart needs the display shown again before its looper runs.
        for (int restart = 0; restart < 2; restart++) { Host.show(video.screen); run(video, 1000); }
        assertNull(player.video);
        // Giving up tells the page playError() and shows it again.
        assertEquals("playError()", Host.script(player));
        assertEquals(View.VISIBLE, player.page.getVisibility());
    }

    @Test public void endClearsThePositionAndBackAsksToExit() throws Exception {
        // A saved position for a 1 s video; reaching the end must close the video and remove the
        // key.
        saved.edit().putInt("m6", 3000).apply();
        play(streams.url("/second.m3u8"), "m6");
        Host.run(1500);
        assertNull(player.video);
        assertFalse(saved.contains("m6"));
        Vod video = play(streams.url("/movie.m3u8"), "m7");
        // Back pauses and asks to exit; the positive button closes the video.
        key(KeyEvent.KEYCODE_BACK);
        assertFalse(video.wanted);
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(exit.isShowing());
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(100);
        assertNull(player.video);
        assertTrue(video.closed);
    }

    @Test public void pauseSavesThePositionAndResumeStartsFromIt() throws Exception {
        Vod video = play(streams.url("/movie.m3u8"), "m8");
        // After 7 s of play, pausing the activity must save at least 6000 ms and release the VLC
        // player.
        Host.run(7000);
        controller.pause();
        int at = saved.getInt("m8", 0);
        assertTrue(video.suspended && video.vlc == null && at >= 6000);
        controller.resume();
        // The display must be given again after resume before playback can be ready.
        Host.show(video.screen);
        until(video, () -> video.ready && !video.pendingVlcSeek);
        assertTrue(Math.abs(video.position - at) < 2500);
    }
}
