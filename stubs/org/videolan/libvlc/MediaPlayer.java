/*
 * Stand-in for LibVLC's MediaPlayer (org.videolan.libvlc), whose real engine is native Android
 * code that the JVM host cannot load. It plays by reading the media over http(s): an HLS playlist
 * gives the length (the sum of #EXTINF when #EXT-X-ENDLIST is present), the audio and subtitle
 * tracks (#EXT-X-MEDIA) and the video size (RESOLUTION, following the first variant, or the
 * highest with --adaptive-logic=highest); any other body is a stream of unknown length. Decoding
 * is a playback clock on the main looper that raises the media's counters and fires the events
 * that SecondEngine and Vod listen to. No pixels are drawn: the host draws the display.
 */
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

public class MediaPlayer {
    public static class Event {
        public static final int Playing = 1, TimeChanged = 2, LengthChanged = 3, SeekableChanged = 4,
                ESAdded = 5, EndReached = 6, EncounteredError = 7;
        public final int type;
        final long time;

        Event(int type, long time) { this.type = type; this.time = time; }

        public long getTimeChanged() { return time; }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) { this.id = id; this.name = name; }
    }

    static final Pattern NAME = Pattern.compile("NAME=\"([^\"]*)\""),
            RESOLUTION = Pattern.compile("RESOLUTION=(\\d+)x(\\d+)"), BANDWIDTH = Pattern.compile("BANDWIDTH=(\\d+)");

    final LibVLC library;
    final Handler main = new Handler(Looper.getMainLooper());
    final Output output = new Output();
    final Runnable tick = this::tick;
    EventListener listener;
    Media media;
    /** What the media told once it was read; opened is set on the main thread. */
    boolean opened, opening, playing, seekable, released;
    long length = -1, base, since;
    int width, height, audioTrack = -1, spuTrack = -1;
    final List<TrackDescription> audio = new ArrayList<>(), subtitles = new ArrayList<>();

    public MediaPlayer(LibVLC library) { this.library = library; }

    /**
     * Always reports success and selects nothing, whereas LibVLC passes the name to its native
     * player and returns that result.
     */
    public boolean setAudioOutput(String name) { return true; }

    /**
     * Always returns true and changes nothing, whereas LibVLC applies the setting natively.
     */
    public boolean setAudioDigitalOutputEnabled(boolean enabled) { return true; }

    public void setEventListener(EventListener listener) { this.listener = listener; }

    public IVLCVout getVLCVout() { return output; }

    public void setMedia(IMedia media) { this.media = (Media) media; }

    public IMedia getMedia() { return media; }

    void fire(int type, long time) { if (listener != null && !released) listener.onEvent(new Event(type, time)); }

    /** The first call reads the media on a worker thread; Playing follows once it opened. */
    public synchronized void play() {
        if (released || media == null || playing) return;
        if (opened) { since = SystemClock.uptimeMillis(); playing = true; main.post(() -> fire(Event.Playing, -1)); return; }
        if (opening) return;
        opening = true;
        String address = media.uri.toString();
        boolean highest = library.options.contains("--adaptive-logic=highest");
        new Thread(() -> {
            try {
                read(address, highest, 0);
                main.post(this::opened);
            } catch (IOException | RuntimeException error) {
                main.post(() -> fire(Event.EncounteredError, -1));
            }
        }, "VLC-stand-in").start();
    }

    /** Reads a playlist, or the head of any other body; a variant playlist is read once more. */
    void read(String address, boolean highest, int depth) throws IOException {
        URLConnection connection = new URL(address).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            if (connection instanceof HttpURLConnection && ((HttpURLConnection) connection).getResponseCode() != 200)
                throw new IOException();
            char[] head = new char[7];
            if (in.read(head) != 7 || !"#EXTM3U".equals(new String(head))) return;
            long total = 0, best = -1;
            boolean end = false;
            String variant = null, info = null;
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) total += Math.round(1000 * Double.parseDouble(line.substring(8).split(",")[0]));
                else if (line.equals("#EXT-X-ENDLIST")) end = true;
                else if (line.startsWith("#EXT-X-STREAM-INF:")) info = line;
                else if (line.startsWith("#EXT-X-MEDIA:")) {
                    Matcher name = NAME.matcher(line);
                    String label = name.find() ? name.group(1) : "";
                    if (line.contains("TYPE=AUDIO")) audio.add(new TrackDescription(audio.size(), label));
                    else if (line.contains("TYPE=SUBTITLES")) subtitles.add(new TrackDescription(subtitles.size(), label));
                } else if (info != null && !line.isEmpty() && !line.startsWith("#")) {
                    Matcher rate = BANDWIDTH.matcher(info);
                    long bandwidth = rate.find() ? Long.parseLong(rate.group(1)) : 0;
                    if (variant == null || (highest && bandwidth > best)) {
                        variant = new URL(new URL(address), line).toString();
                        best = bandwidth;
                        Matcher size = RESOLUTION.matcher(info);
                        if (size.find()) { width = Integer.parseInt(size.group(1)); height = Integer.parseInt(size.group(2)); }
                    }
                    info = null;
                }
            }
            if (variant != null && depth == 0) read(variant, highest, 1);
            else if (end) length = total;
        }
    }

    void opened() {
        if (released) return;
        synchronized (this) {
            opened = true;
            seekable = length > 0;
            if (!audio.isEmpty()) audioTrack = 0;
            since = SystemClock.uptimeMillis();
            playing = true;
        }
        fire(Event.Playing, -1);
        if (length > 0) fire(Event.LengthChanged, -1);
        if (seekable) fire(Event.SeekableChanged, -1);
        for (int i = 0; i < audio.size() + subtitles.size(); i++) fire(Event.ESAdded, -1);
        output.layout();
        main.postDelayed(tick, 250);
    }

    void tick() {
        if (released) return;
        long time;
        synchronized (this) {
            time = getTime();
            if (playing) media.played(width > 0 || audio.isEmpty(), audioTrack >= 0 || audio.isEmpty());
        }
        if (playing) fire(Event.TimeChanged, time);
        if (length > 0 && time >= length && playing) { pause(); fire(Event.EndReached, -1); return; }
        main.postDelayed(tick, 250);
    }

    public synchronized void pause() {
        if (!playing) return;
        base = getTime();
        playing = false;
    }

    public synchronized boolean isPlaying() { return playing; }

    public synchronized void stop() { pause(); main.removeCallbacks(tick); }

    /**
     * Unlike LibVLC, which frees its native player, this only stops the clock and sets released.
     * After that, play, tick and fire do nothing.
     */
    public synchronized void release() { stop(); released = true; }

    /** The playback clock: the time set last, plus the time played since. */
    public synchronized long getTime() {
        long time = playing ? base + SystemClock.uptimeMillis() - since : base;
        return length > 0 ? Math.min(time, length) : time;
    }

    /**
     * The fast argument is ignored here, whereas LibVLC uses it to ask for a quicker, less precise
     * seek. Here a seek only resets the clock base, clamped to 0 through the length.
     */
    public synchronized long setTime(long time, boolean fast) {
        if (!seekable) return -1;
        base = Math.max(0, Math.min(time, length));
        since = SystemClock.uptimeMillis();
        return base;
    }

    public synchronized long getLength() { return length; }

    public synchronized boolean isSeekable() { return seekable; }

    public synchronized int getAudioTrack() { return audioTrack; }

    public synchronized int getSpuTrack() { return spuTrack; }

    public synchronized TrackDescription[] getAudioTracks() { return audio.toArray(new TrackDescription[0]); }

    public synchronized TrackDescription[] getSpuTracks() { return subtitles.toArray(new TrackDescription[0]); }

    public synchronized boolean setAudioTrack(int id) {
        if (id != -1 && (id < 0 || id >= audio.size())) return false;
        audioTrack = id;
        return true;
    }

    public synchronized boolean setSpuTrack(int id) {
        if (id != -1 && (id < 0 || id >= subtitles.size())) return false;
        spuTrack = id;
        return true;
    }

    /** Keeps the surfaces and calls the layout listener once the video size is known. */
    final class Output implements IVLCVout {
        Surface surface;
        TextureView subtitlesView;
        OnNewVideoLayoutListener layout;
        boolean told;
        int windowWidth, windowHeight;

        @Override public void setVideoSurface(Surface videoSurface, SurfaceHolder surfaceHolder) { surface = videoSurface; }

        @Override public void setSubtitlesView(TextureView view) { subtitlesView = view; }

        @Override public void attachViews(OnNewVideoLayoutListener listener) { layout = listener; if (opened) layout(); }

        @Override public void detachViews() { layout = null; surface = null; subtitlesView = null; }

        @Override public void setWindowSize(int width, int height) { windowWidth = width; windowHeight = height; }

        void layout() {
            if (told || layout == null || width < 1 || height < 1) return;
            told = true;
            layout.onNewVideoLayout(this, width, height, width, height, 1, 1);
        }
    }
}
