/*
 * Plays one on-demand video URL over the owner's page, first through LibVLC and, once that path
 * fails, through Android's MediaPlayer (nativeOnly). Decoder work runs on the io handler thread,
 * and results come back to the main thread through ui(), which drops any callback whose generation
 * has since changed. The 800 ms tick watchdog calls recover() on missed deadlines or stalls, and
 * recover() restarts up to twice before closing with playError(). Seeks from the bar, buttons and
 * keys collect in target and are committed as one seek. Resume positions and track choices are
 * kept in the activity's private preferences, keyed by id.
 */
package app.jalsator.mobile;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.interfaces.IVLCVout;

/** Native on-demand playback. Decoding and seeking stay off the UI thread. */
final class Vod {
    /**
     * Activity that supplies the page, root view, dp/caption helpers, closeVideo() and the video
     * field compared in requestExit.
     */
    final Player owner;
    final String url;
    /**
     * Preference key for the resume position and track choices; when null nothing is saved and the
     * seek bar and step() stay disabled.
     */
    final String id;
    /**
     * Starts from the device locale and is replaced by the page's document language; tr() and the
     * labels follow it.
     */
    String lang = Locale.getDefault().getLanguage();
    final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Runs on the SWARM-VOD thread: every MediaPlayer call, VLC setTime/getTime and the final
     * stop/release go through here, off the UI thread.
     */
    final Handler io;
    final HandlerThread thread = new HandlerThread("SWARM-VOD");

    final FrameLayout layer;
    /**
     * Current video view; surface callbacks compare against it so events from a view already
     * replaced by start() are ignored.
     */
    TextureView screen;
    final TextView cue;
    final TextView message;
    final LinearLayout bar;
    final SeekBar line;
    final TextView toggle;
    final TextView time;
    final TextView tracks;
    /**
     * Wraps the current screen texture; detachDecoder releases it on io only after the MediaPlayer
     * that draws into it.
     */
    Surface surface;

    /**
     * Touched only from the io thread, like inFlight and queued below.
     */
    MediaPlayer mp;
    org.videolan.libvlc.MediaPlayer vlc;
    LibVLC engine;
    /**
     * Set by the first Playing event of a VLC launch; gates track restore and resume, and
     * recover() switches to MediaPlayer when it is still false.
     */
    boolean vlcPlaying;
    /**
     * Saved audio and subtitle choices are applied at most once per VLC launch; these flags stop
     * later ESAdded events from reapplying them.
     */
    boolean restoredAudio;
    boolean restoredText;
    /**
     * True from seekVlc until a reported time lands within 2500 ms of seekGoal; while set,
     * TimeChanged confirms the seek instead of moving the position.
     */
    boolean pendingVlcSeek;
    /**
     * Set once setTime has returned, so confirmSeek does not accept a time read before the seek
     * was issued.
     */
    boolean seekIssued;
    int seekGoal;
    /**
     * Start position that waits until VLC is playing, seekable and has a length; consumed by
     * resumePosition.
     */
    int resumeGoal;
    /**
     * Raised by each committed seek and reset to 0 for each new surface; seek callbacks that carry
     * an older serial do nothing.
     */
    volatile int seekSerial;
    long seekAt;
    /**
     * Display width and height used by fit(); 16:9 until the decoder reports a size.
     */
    int vw = 16, vh = 9;
    boolean hasVideo;
    /**
     * Raised for each new surface and each detachDecoder; every async callback captures it and
     * gives up once it no longer matches.
     */
    volatile int generation;
    /**
     * Restarts made by recover(); tick resets it after 30 s of healthy playback, and at 2 the next
     * failure closes playback.
     */
    int retries;
    /**
     * The user's play/pause intent, read on the io thread by apply(), hence volatile.
     */
    volatile boolean wanted = true;
    boolean ready;
    /**
     * True while a start or seek is under way; it suppresses position updates and stall checks.
     */
    boolean loading;
    boolean dragging;
    boolean closed;
    boolean suspended;
    boolean finished;
    /**
     * Once set, launch() uses MediaPlayer instead of LibVLC; nothing shown here clears it.
     */
    boolean nativeOnly;
    boolean frameSeen;
    boolean announced;
    /**
     * Whether a timed-text track is selected; written on io by pickNative/restoreNative and read
     * on main when a cue arrives.
     */
    volatile boolean nativeCaptions;
    int position;
    int duration;
    /**
     * Uncommitted seek goal in ms from dragging or stepping, or -1 when none is pending.
     */
    int target = -1;
    /**
     * Serial of the MediaPlayer seek currently running, or -1; a goal requested meanwhile waits in
     * queued with queuedSerial.
     */
    int inFlight = -1;
    int queued = -1;
    int queuedSerial;
    /**
     * Position at the start of a burst of step presses, so the message shows the total jump rather
     * than the last 10 s.
     */
    int burstBase;
    long healthySince;
    /**
     * Clock time after which tick calls recover(); 0 disables the check.
     */
    long deadline;
    long lastSave;
    /**
     * Time of the last accepted left/right key, used to throttle held keys to one step per 160 ms.
     */
    long lastTap;
    long lastFrame;
    long lastMove;
    /**
     * Last texture timestamp seen; Long.MIN_VALUE makes the first frame after a start count as
     * new.
     */
    long lastStamp;
    final Runnable hide = this::hideControls;
    final Runnable commit = this::commitSeek;
    TextureView subSurface;
    /**
     * Watchdog rescheduled every 800 ms. It stops once closed or suspended, skips all checks while
     * the exit dialog is up, recovers on a passed deadline, and during undisturbed wanted playback
     * also recovers when the position has not moved for 15 s or, with video, no new frame came for
     * 12 s.
     */
    final Runnable tick = new Runnable() {
        public void run() {
            if (closed || suspended) return;
            long now = clock();
            if (confirmingExit) {
                main.postDelayed(this, 800);
                return;
            }
            if (deadline > 0 && now > deadline) { recover(); return; }
            if (ready && !loading && wanted && !dragging && target < 0) {
                // The frame check counts from the later of lastFrame and healthySince; e.g.
                // healthySince 100000 with lastFrame 0 triggers once the clock passes 112000.
                if (now - lastMove > 15000 || (hasVideo && now - Math.max(lastFrame, healthySince) > 12000)) {
                    recover();
                    return;
                }
                // Thirty seconds without trouble clears the retry count, so a later failure gets
                // both restarts again.
                if (now - healthySince > 30000) retries = 0;
                if (now - lastSave > 10000) { save(); lastSave = now; }
            }
            main.postDelayed(this, 800);
        }
    };
    boolean confirmingExit;
    /**
     * The four bar buttons in D-pad order; actionIndex -1 means no button holds D-pad focus.
     */
    final TextView[] actions = new TextView[4];
    int actionIndex = -1;
    /**
     * The dialog currently shown, either the track menu or the exit confirmation; menu() and
     * requestExit() refuse to open a second one.
     */
    AlertDialog chooser;

    /**
     * Loads the saved position, starts the io thread, builds the overlay (cue, status message,
     * seek bar and buttons), hides the page and begins the first start().
     */
    Vod(Player activity, String videoUrl, String videoId) {
        owner = activity;
        url = videoUrl;
        id = videoId;
        position = id == null ? 0 : activity.getPreferences(Context.MODE_PRIVATE).getInt(id, 0);
        // Saved positions under 5 s are treated as no resume; e.g. 4200 ms starts from 0.
        if (position < 5000) position = 0;
        // The thread must run before getLooper() can hand its looper to io.
        thread.start();
        io = new Handler(thread.getLooper());

        layer = new FrameLayout(activity);
        layer.setBackgroundColor(0xff06060c);
        cue = control("");
        cue.setSingleLine(false);
        cue.setMaxLines(4);
        cue.setBackgroundColor(0xbb000000);
        cue.setTextColor(0xffffffff);
        cue.setVisibility(View.GONE);
        FrameLayout.LayoutParams cueParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        cueParams.bottomMargin = activity.dp(92);
        layer.addView(cue, cueParams);

        message = control("…");
        message.setTextSize(25);
        // The message doubles as the resume pill; a tap resumes only while paused with no load or
        // pending seek, matching when show() makes it clickable.
        message.setOnClickListener(view -> {
            if (!wanted && !loading && target < 0) {
                leaveControls();
                play(true);
            }
        });
        layer.addView(message, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                activity.dp(60), Gravity.CENTER));

        bar = new LinearLayout(activity);
        bar.setOrientation(LinearLayout.VERTICAL);
        bar.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x00100e20, 0x86100e20, 0xe0141129}));
        bar.setPadding(activity.dp(12), activity.dp(4), activity.dp(12), activity.dp(8));
        line = new SeekBar(activity);
        line.setEnabled(false);
        line.setFocusable(false);
        line.setProgressTintList(android.content.res.ColorStateList.valueOf(0xffbeaaff));
        // A drag cancels any pending stepped commit, only user changes set target, and releasing
        // commits at once instead of after the 450 ms delay.
        line.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStartTrackingTouch(SeekBar view) {
                main.removeCallbacks(commit);
                dragging = true;
                show();
            }
            public void onProgressChanged(SeekBar view, int value, boolean user) {
                if (user) { target = bound(value); paint(); }
            }
            public void onStopTrackingTouch(SeekBar view) {
                dragging = false;
                commitSeek();
            }
        });
        bar.addView(line, ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(36));
        LinearLayout buttons = new LinearLayout(activity);
        buttons.setGravity(Gravity.CENTER);
        TextView back = control("−10 s");
        TextView forward = control("+10 s");
        toggle = control("Ⅱ");
        time = control("");
        time.setTextSize(13);
        back.setOnClickListener(view -> step(-1));
        forward.setOnClickListener(view -> step(1));
        toggle.setOnClickListener(view -> play(!wanted));
        // The time label gets weight 1 so it fills the remaining width.
        buttons.addView(back, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        buttons.addView(toggle, activity.dp(54), ViewGroup.LayoutParams.MATCH_PARENT);
        buttons.addView(forward, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        buttons.addView(time, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        tracks = control("");
        tracks.setTextSize(13);
        tracks.setBackgroundColor(0xff393257);
        tracks.setOnClickListener(view -> menu());
        buttonLabel();
        buttons.addView(tracks, ViewGroup.LayoutParams.WRAP_CONTENT, activity.dp(44));
        actions[0] = back;
        actions[1] = toggle;
        actions[2] = forward;
        actions[3] = tracks;
        drawActions();
        // The page language comes back JSON-encoded, so quotes are stripped and it is lowercased
        // before relabelling; results arriving after close are ignored.
        activity.page.evaluateJavascript("document.documentElement.lang", value -> {
            if (value == null || closed) return;
            lang = value.replace("\"", "").toLowerCase(Locale.ROOT);
            buttonLabel();
        });
        bar.addView(buttons, ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(44));
        // A tap first drops D-pad focus if any; otherwise it hides the bar only during wanted
        // playback that is not loading, and shows it in every other case.
        layer.setOnClickListener(view -> {
            if (leaveControls()) return;
            if (bar.getVisibility() == View.VISIBLE && wanted && !loading) hide.run();
            else show();
        });
        layer.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // Any layout change refits the video, which also passes the new window size to VLC.
        layer.addOnLayoutChangeListener((view, a, b, c, d, e, f, g, h) -> fit());
        activity.root.addView(layer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        owner.page.setVisibility(View.INVISIBLE);
        start();
    }

    /**
     * Dutch for "nl", Turkish for "tr", English for every other language.
     */
    String tr(String dutch, String english, String turkish) {
        if ("nl".equals(lang)) return dutch;
        return "tr".equals(lang) ? turkish : english;
    }

    void buttonLabel() {
        String text = tr("Audio & ondertiteling", "Audio & subtitles", "Ses ve altyazı");
        // Screens 600 dp or wider get the full label, narrower ones "CC"; the content description
        // keeps the full text either way.
        tracks.setText(owner.getResources().getConfiguration().screenWidthDp >= 600 ? text : "CC");
        tracks.setContentDescription(text);
    }

    /**
     * Raising generation first makes every outstanding decoder and ui callback stale; the menu and
     * cue are cleared, VLC is released, and the MediaPlayer and surface are released on io behind
     * any io work already queued.
     */
    void detachDecoder() {
        generation++;
        pendingVlcSeek = false;
        seekIssued = false;
        if (chooser != null) { chooser.dismiss(); chooser = null; }
        cue.setVisibility(View.GONE);
        releaseVlc();
        Surface old = surface;
        surface = null;
        io.post(() -> {
            MediaPlayer player = mp;
            mp = null;
            queued = -1;
            inFlight = -1;
            if (player != null) {
                try { player.release(); } catch (RuntimeException ignored) {}
            }
            if (old != null) old.release();
        });
    }

    /**
     * Removing every main-thread callback stops tick, hide, commit and pending ui posts; the views
     * are dropped so the next start() creates fresh ones.
     */
    void detach() {
        main.removeCallbacksAndMessages(null);
        deadline = 0;
        detachDecoder();
        ready = false;
        if (screen != null) {
            screen.setSurfaceTextureListener(null);
            layer.removeView(screen);
            screen = null;
        }
        if (subSurface != null) {
            layer.removeView(subSurface);
            subSurface = null;
        }
    }

    /**
     * Every decoder result reaches the UI through here and is dropped if the generation changed or
     * playback was closed or suspended.
     */
    void ui(int expected, Runnable action) {
        main.post(() -> {
            if (expected != generation || closed || suspended) return;
            action.run();
        });
    }

    void failure(int expected) { ui(expected, this::recover); }

    /**
     * MediaPlayer path, run on io. Listeners report back through ui(); preparation is asynchronous
     * and ends in the prepared listener below.
     */
    void open(int expected, Surface source, int startPosition) {
        if (expected != generation) return;
        try {
            MediaPlayer player = new MediaPlayer();
            mp = player;
            player.setSurface(source);
            // Cues are always stored but shown only while a subtitle track is selected and the
            // text is not empty.
            player.setOnTimedTextListener((unused, text) -> {
                String shown = text == null ? null : text.getText();
                ui(expected, () -> {
                    cue.setText(shown);
                    cue.setVisibility(nativeCaptions && shown != null && !shown.isEmpty() ? View.VISIBLE : View.GONE);
                });
            });
            // Returning true marks the error as handled, so MediaPlayer does not go on to call the
            // completion listener.
            player.setOnErrorListener((unused, what, extra) -> { failure(expected); return true; });
            player.setOnVideoSizeChangedListener((unused, width, height) ->
                    ui(expected, () -> {
                        if (width > 0 && height > 0) { hasVideo = true; vw = width; vh = height; fit(); }
                    }));
            // Completion is ignored while a seek is in flight or a new target is pending;
            // otherwise the saved position is removed and the video closes.
            player.setOnCompletionListener(unused -> {
                if (expected == generation && inFlight < 0)
                    ui(expected, () -> {
                        if (target < 0) {
                            finished = true;
                            if (id != null) owner.getPreferences(Context.MODE_PRIVATE).edit().remove(id).apply();
                            owner.closeVideo();
                        }
                    });
            });
            // While one seek ran, a newer goal may have been queued; it is chained with its own
            // serial. Otherwise play/pause is reapplied and the UI settles only if this serial is
            // the latest, e.g. seeks with serials 1 and 2 issued back to back settle once, after
            // serial 2 completes.
            player.setOnSeekCompleteListener(unused -> {
                if (expected != generation || inFlight < 0) return;
                int serial = inFlight;
                inFlight = -1;
                if (queued >= 0) {
                    int next = queued;
                    queued = -1;
                    seek(expected, next, queuedSerial);
                } else {
                    apply(expected);
                    ui(expected, () -> { if (serial == seekSerial && target < 0) settled(); });
                }
            });
            player.setOnPreparedListener(unused -> {
                if (expected != generation) return;
                try {
                    restoreNative(player);
                    // Negative durations are treated as unknown (0).
                    int length = Math.max(0, player.getDuration());
                    int first = startPosition;
                    // Starts inside the last 10 s restart from 0; e.g. length 600000 and start
                    // 595000 is at least 590000, so playback begins at 0.
                    if (first <= 0 || (length != 0 && first >= length - 10000)) first = 0;
                    int prepared = first;
                    ui(expected, () -> {
                        ready = true;
                        duration = length;
                        position = prepared;
                        // Seeking needs an id and a known length; the max is at least 1 so the bar
                        // stays valid for unknown lengths.
                        line.setEnabled(id != null && length > 0);
                        line.setMax(Math.max(1, length));
                        paint();
                    });
                    // Serial 0 matches seekSerial after a new surface, so this resume seek settles
                    // unless the user commits another seek first.
                    if (first > 0) seek(expected, first, 0);
                    else {
                        apply(expected);
                        // Settles only if no user seek has been committed since the surface
                        // appeared.
                        ui(expected, () -> { if (target < 0 && seekSerial == 0) settled(); });
                    }
                    // Starts the position poll for this generation.
                    poll(expected);
                } catch (RuntimeException error) { failure(expected); }
            });
            player.setDataSource(url);
            // setDataSource can take time, so the generation is rechecked before preparing.
            if (expected == generation) player.prepareAsync();
        } catch (Exception error) {
            failure(expected);
        }
    }

    /**
     * Every 500 ms on io, reads the position when no seek is running; the main thread takes it
     * only when not loading and no target is pending, and any change refreshes lastMove for the
     * stall check. The poll reschedules itself until the generation changes or mp is cleared.
     */
    void poll(int expected) {
        io.postDelayed(() -> {
            if (expected != generation || mp == null) return;
            try {
                if (inFlight < 0) {
                    int now = mp.getCurrentPosition();
                    ui(expected, () -> {
                        if (!loading && target < 0 && now >= 0) {
                            if (now != position) lastMove = clock();
                            position = now;
                            paint();
                        }
                    });
                }
                poll(expected);
            } catch (RuntimeException error) { failure(expected); }
        }, 500);
    }

    void seek(int expected, int ms, int serial) {
        if (expected != generation || mp == null) return;
        // Only one MediaPlayer seek runs at a time; later requests overwrite queued, so only the
        // newest waiting goal survives.
        if (inFlight >= 0) { queued = ms; queuedSerial = serial; return; }
        inFlight = serial;
        try { mp.seekTo(ms, MediaPlayer.SEEK_CLOSEST); }
        catch (RuntimeException error) { failure(expected); }
    }

    /**
     * Brings the player in line with wanted; skipped during a seek because seek completion calls
     * it again.
     */
    void apply(int expected) {
        if (expected != generation || mp == null || inFlight >= 0) return;
        try {
            if (wanted) mp.start();
            else if (mp.isPlaying()) mp.pause();
        } catch (RuntimeException error) { failure(expected); }
    }

    /**
     * VLC path. Under nativeOnly it hands off to open() on io instead. Otherwise it builds a
     * LibVLC instance and player, resets per-launch state, attaches the video surface and subtitle
     * view, and starts playback; results arrive through the event listener.
     */
    void launch(int expected, Surface source, int startPosition) {
        if (expected != generation || closed || suspended) return;
        if (nativeOnly) { io.post(() -> open(expected, source, startPosition)); return; }
        try {
            engine = new LibVLC(owner.getApplicationContext(), new ArrayList<>());
            org.videolan.libvlc.MediaPlayer player = new org.videolan.libvlc.MediaPlayer(engine);
            resumeGoal = startPosition;
            duration = 0;
            vlc = player;
            vlcPlaying = false;
            restoredAudio = false;
            restoredText = false;
            pendingVlcSeek = false;
            IVLCVout output = player.getVLCVout();
            output.setVideoSurface(source, null);
            output.setSubtitlesView(subSurface);
            // Prefers the visible size and stretches the width by the sample aspect ratio; e.g.
            // 720x576 with 16:15 gives vw round(720*1.0667)=768, vh 576.
            output.attachViews((view, videoWidth, videoHeight, visibleWidth, visibleHeight,
                                sarNum, sarDen) -> ui(expected, () -> {
                if (player != vlc || videoWidth < 1 || videoHeight < 1) return;
                vw = visibleWidth > 0 ? visibleWidth : videoWidth;
                vh = visibleHeight > 0 ? visibleHeight : videoHeight;
                if (sarNum > 0 && sarDen > 0)
                    vw = Math.max(1, Math.round(vw * ((float) sarNum / sarDen)));
                hasVideo = true;
                fit();
            }));
            // The window size is set now only if the layer is already laid out; fit() sets it
            // again on later layouts.
            if (layer.getWidth() > 0 && layer.getHeight() > 0)
                output.setWindowSize(layer.getWidth(), layer.getHeight());
            player.setEventListener(event -> {
                int kind = event.type;
                // The time is read here, when the event arrives, so the main-thread handler later
                // works with this event's value.
                long changedTime = kind == org.videolan.libvlc.MediaPlayer.Event.TimeChanged
                        ? event.getTimeChanged() : -1;
                ui(expected, () -> {
                    // Events from a player that has been replaced or released are ignored.
                    if (player != vlc) return;
                    try {
                        switch (kind) {
                            case org.videolan.libvlc.MediaPlayer.Event.Playing:
                                // Only the first Playing event counts: it marks ready, reads the
                                // length, restores tracks and either starts the resume seek or
                                // settles at 0; a pause requested meanwhile is applied now.
                                if (!vlcPlaying) {
                                    vlcPlaying = true;
                                    ready = true;
                                    updateDuration();
                                    restoreVlc();
                                    if (!resumePosition()) { position = 0; settled(); }
                                    if (!wanted && player.isPlaying()) player.pause();
                                }
                                break;
                            case org.videolan.libvlc.MediaPlayer.Event.TimeChanged:
                                // While a VLC seek is pending, reported times confirm it instead
                                // of moving the position; values outside the int range are
                                // ignored.
                                if (ready && !dragging && target < 0) {
                                    if (pendingVlcSeek) confirmSeek(changedTime);
                                    else if (changedTime >= 0 && changedTime <= Integer.MAX_VALUE) {
                                        if (position != (int) changedTime) lastMove = clock();
                                        position = (int) changedTime;
                                        paint();
                                    }
                                }
                                break;
                            case org.videolan.libvlc.MediaPlayer.Event.LengthChanged:
                            // Length and seekability can arrive after Playing, so the duration and
                            // any waiting resume are retried.
                            case org.videolan.libvlc.MediaPlayer.Event.SeekableChanged:
                                updateDuration();
                                resumePosition();
                                break;
                            case org.videolan.libvlc.MediaPlayer.Event.EndReached:
                                // An end reported during a pending seek or with a target pending
                                // is ignored.
                                if (target < 0 && !pendingVlcSeek) {
                                    finished = true;
                                    if (id != null)
                                        owner.getPreferences(Context.MODE_PRIVATE).edit().remove(id).apply();
                                    owner.closeVideo();
                                }
                                break;
                            case org.videolan.libvlc.MediaPlayer.Event.ESAdded:
                                // Tracks can appear after playback starts, so saved choices are
                                // tried again.
                                if (vlcPlaying) restoreVlc();
                                break;
                            case org.videolan.libvlc.MediaPlayer.Event.EncounteredError:
                                recover();
                                break;
                            default: break;
                        }
                    } catch (RuntimeException error) { recover(); }
                });
            });

            Media media = new Media(engine, Uri.parse(url));
            try {
                media.setHWDecoderEnabled(true, false);
                player.setMedia(media);
            } finally {
                // The local media reference is released in finally, so it is dropped even when
                // setMedia throws.
                media.release();
            }
            player.play();
        } catch (RuntimeException | LinkageError error) {
            nativeOnly = true;
            recover();
        }
    }

    /**
     * Ignores non-positive lengths and lengths that would overflow an int; seeking is enabled only
     * with an id and a seekable stream.
     */
    void updateDuration() {
        if (vlc == null) return;
        long length = vlc.getLength();
        if (length <= 0 || length > Integer.MAX_VALUE) return;
        duration = (int) length;
        line.setMax(duration);
        line.setEnabled(id != null && vlc.isSeekable());
        paint();
    }

    /**
     * Uses the start position once, and only when VLC is playing, seekable and has a length. Goals
     * inside the last 10 s are dropped, e.g. duration 3600000 with goal 3595000 returns false and
     * playback stays at the start.
     */
    boolean resumePosition() {
        if (resumeGoal <= 0 || duration <= 0 || vlc == null || !vlcPlaying || !vlc.isSeekable())
            return false;
        int goal = resumeGoal;
        resumeGoal = 0;
        if (goal >= duration - 10000) return false;
        seekVlc(goal);
        return true;
    }

    /**
     * Marks the seek pending, shows the goal at once and gives it 15 s. setTime runs on io, and
     * the captured serial drops this request if a newer seek was committed first. A negative
     * result restarts playback; otherwise polling for arrival begins.
     */
    void seekVlc(int goalMilliseconds) {
        resumeGoal = 0;
        org.videolan.libvlc.MediaPlayer player = vlc;
        if (player == null) return;
        pendingVlcSeek = true;
        seekIssued = false;
        seekGoal = goalMilliseconds;
        seekAt = clock();
        position = goalMilliseconds;
        deadline = seekAt + 15000;
        loading = true;
        int expected = generation;
        int serial = seekSerial;
        io.post(() -> {
            if (expected != generation || serial != seekSerial) return;
            try {
                // The second argument requests a precise rather than a fast seek.
                long issued = player.setTime(goalMilliseconds, false);
                ui(expected, () -> {
                    if (serial != seekSerial || player != vlc || !pendingVlcSeek) return;
                    if (issued < 0) { recover(); return; }
                    seekIssued = true;
                    checkSeek(player, expected, serial);
                });
            } catch (RuntimeException error) {
                ui(expected, () -> { if (serial == seekSerial) recover(); });
            }
        });
    }

    /**
     * A seek counts as landed within 2500 ms of the goal; e.g. goal 120000 accepts 121800 but
     * ignores 90000 and keeps waiting.
     */
    void confirmSeek(long observed) {
        if (!pendingVlcSeek || !seekIssued || target >= 0 || dragging) return;
        if (observed < 0 || observed > Integer.MAX_VALUE) return;
        if (Math.abs(observed - seekGoal) > 2500) return;
        position = (int) observed;
        pendingVlcSeek = false;
        settled();
    }

    /**
     * Every 550 ms, reads the time on io and checks it on main, repeating while the seek is
     * pending; if it never lands, the tick deadline restarts playback.
     */
    void checkSeek(org.videolan.libvlc.MediaPlayer player, int expected, int serial) {
        // Polls the playback time until it lands near the seek goal.
        main.postDelayed(() -> {
            if (expected != generation || serial != seekSerial
                    || player != vlc || !pendingVlcSeek) return;
            io.post(() -> {
                if (expected != generation || serial != seekSerial) return;
                try {
                    long observed = player.getTime();
                    ui(expected, () -> {
                        if (serial != seekSerial || player != vlc || !pendingVlcSeek) return;
                        confirmSeek(observed);
                        if (pendingVlcSeek) checkSeek(player, expected, serial);
                    });
                } catch (RuntimeException error) {
                    ui(expected, () -> { if (serial == seekSerial) recover(); });
                }
            });
        }, 550);
    }

    /**
     * The fields are cleared first so late events fail the player != vlc check; the listener and
     * views are detached on main, while stop and release run on io.
     */
    void releaseVlc() {
        org.videolan.libvlc.MediaPlayer player = vlc;
        LibVLC library = engine;
        vlc = null;
        engine = null;
        if (player != null) {
            try {
                player.setEventListener(null);
                player.getVLCVout().detachViews();
            } catch (RuntimeException ignored) {}
        }
        if (player != null || library != null)
            io.post(() -> {
                if (player != null) {
                    try { player.stop(); } catch (RuntimeException ignored) {}
                    try { player.release(); } catch (RuntimeException ignored) {}
                }
                if (library != null) {
                    try { library.release(); } catch (RuntimeException ignored) {}
                }
            });
    }

    void unavailable() {
        android.widget.Toast.makeText(owner, tr("Niet beschikbaar voor deze bron",
                "Unavailable for this source", "Bu kaynakta yok"), android.widget.Toast.LENGTH_SHORT).show();
    }

    /**
     * The key is separate per backend because VLC track ids and MediaPlayer track indexes differ;
     * e.g. an audio choice under VLC uses "tracks.vlc.a." plus the id.
     */
    String pref(boolean audio) {
        return "tracks." + (nativeOnly ? "android." : "vlc.") + (audio ? "a." : "s.") + id;
    }

    /**
     * Stored as number and name joined by "|".
     */
    void remember(Choice choice) {
        if (id != null) owner.getPreferences(Context.MODE_PRIVATE).edit()
                .putString(pref(choice.audio), choice.number + "|" + choice.name).apply();
    }

    boolean matches(Choice choice) {
        if (id == null) return false;
        String saved = owner.getPreferences(Context.MODE_PRIVATE).getString(pref(choice.audio), "");
        // Off (-1) matches any saved "-1|" entry, since its name depends on the language; other
        // choices need the same number and name, e.g. saved "2|English" matches (2, English) but
        // not (2, Deutsch).
        return choice.number < 0 ? saved.startsWith("-1|") : saved.equals(choice.number + "|" + choice.name);
    }

    /**
     * Audio tracks come first, then Off, then subtitle tracks; VLC entries with negative ids are
     * skipped and this Off entry is used instead.
     */
    ArrayList<Choice> vlcChoices() {
        ArrayList<Choice> result = new ArrayList<>();
        for (boolean audio : new boolean[]{true, false}) {
            if (!audio) result.add(new Choice(false, -1, tr("Uit", "Off", "Kapalı")));
            org.videolan.libvlc.MediaPlayer.TrackDescription[] tracks = audio
                    ? vlc.getAudioTracks() : vlc.getSpuTracks();
            if (tracks == null) continue;
            for (org.videolan.libvlc.MediaPlayer.TrackDescription track : tracks) {
                if (track != null && track.id >= 0) result.add(new Choice(audio, track.id, track.name));
            }
        }
        return result;
    }

    boolean pickVlc(Choice choice) {
        if (vlc == null) return false;
        // Counts as success when the track is already selected or the set call reports success.
        if (choice.audio)
            return vlc.getAudioTrack() == choice.number || vlc.setAudioTrack(choice.number);
        return vlc.getSpuTrack() == choice.number || vlc.setSpuTrack(choice.number);
    }

    /**
     * A flag is set only when a saved choice was actually applied, so later calls retry once
     * tracks appear; failures are ignored.
     */
    void restoreVlc() {
        if (restoredAudio && restoredText) return;
        try {
            for (Choice choice : vlcChoices())
                if ((choice.audio ? !restoredAudio : !restoredText)
                        && matches(choice) && pickVlc(choice)) {
                    if (choice.audio) restoredAudio = true; else restoredText = true;
                }
        } catch (RuntimeException ignored) {}
    }

    /**
     * Each number is the index in getTrackInfo(), which selectTrack expects; the track language
     * serves as the name, and Choice turns blanks into "#n".
     */
    ArrayList<Choice> nativeChoices(android.media.MediaPlayer player) {
        ArrayList<Choice> result = new ArrayList<>();
        android.media.MediaPlayer.TrackInfo[] tracks = player.getTrackInfo();
        for (int type : new int[]{android.media.MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO,
                android.media.MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT}) {
            boolean audio = type == android.media.MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO;
            if (!audio) result.add(new Choice(false, -1, tr("Uit", "Off", "Kapalı")));
            for (int index = 0; index < tracks.length; index++)
                if (tracks[index].getTrackType() == type)
                    result.add(new Choice(audio, index, tracks[index].getLanguage()));
        }
        return result;
    }

    boolean pickNative(android.media.MediaPlayer player, Choice choice) {
        int type = choice.audio
                ? android.media.MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO
                : android.media.MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT;
        int selected = player.getSelectedTrack(type);
        // Off deselects the current subtitle track; otherwise the track is selected only if it is
        // not already.
        if (choice.number < 0) {
            if (!choice.audio && selected >= 0) player.deselectTrack(selected);
        } else if (selected != choice.number) player.selectTrack(choice.number);
        if (!choice.audio) nativeCaptions = choice.number >= 0;
        // Off succeeds when no track of that type remains selected, because that reading is then
        // -1.
        return player.getSelectedTrack(type) == choice.number;
    }

    /**
     * Runs on io before the prepared result is posted; caption visibility starts from whatever
     * subtitle the file selects itself.
     */
    void restoreNative(android.media.MediaPlayer player) {
        try {
            nativeCaptions = player.getSelectedTrack(
                    android.media.MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) >= 0;
            for (Choice choice : nativeChoices(player))
                if (matches(choice)) pickNative(player, choice);
        } catch (RuntimeException ignored) {}
    }

    void menu() {
        if (!ready || closed || suspended || chooser != null) return;
        int expected = generation;
        // VLC tracks are read on main, while MediaPlayer tracks are read on io and the dialog is
        // then posted back to main.
        if (vlc != null) {
            try { dialog(expected, vlcChoices(), vlc.getAudioTrack(), vlc.getSpuTrack()); }
            catch (RuntimeException error) { unavailable(); }
            return;
        }
        io.post(() -> {
            if (generation != expected || mp == null) return;
            try {
                ArrayList<Choice> choices = nativeChoices(mp);
                int audio = mp.getSelectedTrack(android.media.MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO);
                int subtitle = mp.getSelectedTrack(android.media.MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT);
                ui(expected, () -> dialog(expected, choices, audio, subtitle));
            } catch (RuntimeException error) { ui(expected, this::unavailable); }
        });
    }

    /**
     * Builds labels with a check mark on the current tracks. With no real subtitle, the last row
     * is the Off entry; it is relabelled as a notice and tapping it does nothing.
     */
    void dialog(int expected, ArrayList<Choice> choices, int audio, int subtitle) {
        if (expected != generation || chooser != null || closed || suspended || owner.isFinishing()) return;
        String[] labels = new String[choices.size()];
        boolean subtitles = false;
        for (int index = 0; index < choices.size(); index++) {
            Choice choice = choices.get(index);
            if (!choice.audio && choice.number >= 0) subtitles = true;
            int selected = choice.audio ? audio : subtitle;
            labels[index] = (selected == choice.number ? "✓  " : "     ")
                    + (choice.audio ? tr("Audio", "Audio", "Ses") : tr("Ondertiteling", "Subtitles", "Altyazı"))
                    + "   ·   " + choice.name;
        }
        if (!subtitles) labels[labels.length - 1] =
                tr("Geen ondersteunde ondertitels", "No supported subtitles", "Desteklenen altyazı yok");
        boolean available = subtitles;
        AlertDialog menu = new AlertDialog.Builder(owner, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle(tr("Audio & ondertiteling", "Audio & subtitles", "Ses ve altyazı"))
                .setItems(labels, (unused, chosen) -> {
                    if (expected != generation) return;
                    Choice selected = choices.get(chosen);
                    if (!available && !selected.audio) return;
                    if (vlc != null) {
                        try {
                            if (pickVlc(selected)) {
                                remember(selected);
                                if (selected.audio) restoredAudio = true;
                                else restoredText = true;
                            } else unavailable();
                        } catch (RuntimeException error) { unavailable(); }
                    } else {
                        // The old cue is hidden at once, before the new subtitle track is selected
                        // on io.
                        cue.setVisibility(View.GONE);
                        io.post(() -> {
                            if (expected != generation || mp == null) return;
                            try {
                                if (pickNative(mp, selected)) remember(selected);
                                else ui(expected, this::unavailable);
                            } catch (RuntimeException error) { ui(expected, this::unavailable); }
                        });
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        chooser = menu;
        // Clears chooser only if it still points to this dialog, not to a newer one.
        menu.setOnDismissListener(dialog -> { if (chooser == dialog) chooser = null; });
        menu.show();
    }

    void hideControls() {
        // Controls stay up while a D-pad button is focused, while paused, and during a drag, load
        // or pending seek.
        if (actionIndex < 0 && wanted && !dragging && !loading && target < 0) {
            bar.setVisibility(View.GONE);
            message.setVisibility(View.GONE);
        }
    }

    static long clock() { return SystemClock.elapsedRealtime(); }

    /**
     * Formats h:mm:ss from whole seconds, clamping negatives to 0; e.g. 3723000 gives "1:02:03".
     */
    static String stamp(int milliseconds) {
        int seconds = Math.max(0, milliseconds / 1000);
        return String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    TextView control(String text) {
        TextView view = owner.caption(17);
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(0xffdfd7ff);
        view.setPadding(owner.dp(8), 0, owner.dp(8), 0);
        return view;
    }

    /**
     * Letterboxes the video view at the largest size that keeps vw:vh; e.g. layer 1920x1200 with
     * video 1920x1080 gives scale 1 and a centred 1920x1080 view. VLC gets the full layer as its
     * window.
     */
    void fit() {
        int width = layer.getWidth(), height = layer.getHeight();
        if (screen == null || width < 1 || height < 1) return;
        float scale = Math.min((float) width / vw, (float) height / vh);
        if (vlc != null) vlc.getVLCVout().setWindowSize(width, height);
        screen.setLayoutParams(new FrameLayout.LayoutParams(
                Math.round(vw * scale), Math.round(vh * scale), Gravity.CENTER));
    }

    /**
     * Starts a fresh attempt with a 23 s deadline, restarts the watchdog and shows the retry
     * count. It creates new views whose surface callback launches the decoder once a texture
     * exists.
     */
    void start() {
        if (closed || suspended) return;
        loading = true;
        ready = false;
        hasVideo = false;
        lastStamp = Long.MIN_VALUE;
        deadline = clock() + 23000;
        main.removeCallbacks(tick);
        main.postDelayed(tick, 800);
        message.setText(retries == 0 ? "…" : "↻  " + retries + " / 2");
        show();
        if (!nativeOnly) {
            subSurface = new TextureView(owner);
            subSurface.setOpaque(false);
            // Inserted at index 0 and then pushed up by the video view, so VLC subtitles draw
            // above the video but under the cue and controls.
            layer.addView(subSurface, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        }
        TextureView view = new TextureView(owner);
        screen = view;
        view.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                if (view != screen || suspended || closed) return;
                Surface source = new Surface(texture);
                surface = source;
                seekSerial = 0;
                // A new generation for each surface; the launch goes through io and back so
                // release work queued earlier by detachDecoder finishes before the new decoder
                // starts.
                int expected = ++generation;
                int startPosition = position;
                frameSeen = false;
                lastFrame = 0;
                lastStamp = Long.MIN_VALUE;
                io.post(() -> ui(expected, () -> launch(expected, source, startPosition)));
            }
            public void onSurfaceTextureSizeChanged(SurfaceTexture tex, int w, int h) {}
            public void onSurfaceTextureUpdated(SurfaceTexture texture) {
                if (view != screen) return;
                long stamp = texture.getTimestamp();
                // Only a changed timestamp counts as a new frame, so repeated updates of the same
                // frame do not reset the stall timer.
                if (stamp != lastStamp) {
                    lastStamp = stamp;
                    lastFrame = clock();
                    if (!frameSeen) {
                        frameSeen = true;
                        announceFrame();
                    }
                }
            }
            // Tears the decoder down but keeps the view; a returning texture relaunches, otherwise
            // the 23 s deadline triggers recover(). Returning true lets the view release the
            // texture.
            public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                if (screen != view) return true;
                detachDecoder();
                ready = false;
                loading = true;
                deadline = clock() + 23000;
                return true;
            }
        });
        layer.addView(view, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        fit();
    }

    void announceFrame() {
        // Needs both readiness and a drawn frame, so whichever arrives second reports; trailer ids
        // never report.
        if (!ready || loading || !frameSeen || announced
                || (id != null && id.contains("-trailer-"))) return;
        // Report playback to the page only once a real frame has been shown.
        announced = true;
        owner.page.evaluateJavascript("played()", null);
    }

    /**
     * Ends a load or seek: clears the deadline, restarts the health timers and shows the play
     * state.
     */
    void settled() {
        loading = false;
        deadline = 0;
        lastMove = healthySince = clock();
        announceFrame();
        message.setText(wanted ? "▶" : "Ⅱ");
        show();
    }

    /**
     * Switches to MediaPlayer when VLC never reached Playing or this is already a retry. A third
     * failure closes the video and calls playError(); otherwise a pending target becomes the
     * resume position before a full restart.
     */
    void recover() {
        if (suspended || closed) return;
        if (!nativeOnly && (!vlcPlaying || retries > 0)) nativeOnly = true;
        if (retries >= 2) {
            owner.closeVideo();
            owner.page.evaluateJavascript("playError()", null);
            return;
        }
        if (target >= 0) position = target;
        target = -1;
        dragging = false;
        retries++;
        save();
        detach();
        start();
    }

    /**
     * Clamps to the range 0 through duration minus 500; e.g. duration 60000 and value 70000 give
     * 59500.
     */
    int bound(int value) { return Math.max(0, Math.min(value, Math.max(0, duration - 500))); }

    /**
     * Adds 10 s per press to the pending target and commits 450 ms after the last press; e.g.
     * position 100000 and three forward presses give target 130000 and "+30 s · 0:02:10".
     */
    void step(int direction) {
        if (id == null || !ready || duration <= 0 || dragging) { show(); return; }
        if (target < 0) burstBase = position;
        int basis = target >= 0 ? target : burstBase;
        target = bound(basis + direction * 10000);
        int jump = Math.round((target - burstBase) / 1000f);
        message.setText((jump > 0 ? "+" : "") + jump + " s   ·   " + stamp(target));
        show();
        main.removeCallbacks(commit);
        main.postDelayed(commit, 450);
    }

    /**
     * An unseekable VLC stream refuses the seek. Otherwise it takes a new serial, shows the goal
     * at once and sets an 18 s deadline (seekVlc shortens it to 15 s) before handing the seek to
     * the active backend.
     */
    void commitSeek() {
        main.removeCallbacks(commit);
        if (target < 0 || !ready || suspended || closed) return;
        if (vlc != null && !line.isEnabled()) {
            target = -1;
            show();
            unavailable();
            return;
        }
        int goal = target;
        int expected = generation;
        int serial = ++seekSerial;
        position = goal;
        target = -1;
        loading = true;
        deadline = clock() + 18000;
        message.setText("↦   " + stamp(goal));
        show();
        cue.setVisibility(View.GONE);
        if (vlc != null) seekVlc(goal);
        else io.post(() -> seek(expected, goal, serial));
    }

    /**
     * Records the intent first so a load in progress picks it up; VLC is driven directly on main,
     * MediaPlayer through apply() on io. Pausing saves the position.
     */
    void play(boolean next) {
        wanted = next;
        layer.setKeepScreenOn(wanted);
        lastMove = healthySince = clock();
        if (ready && vlc != null) {
            try { if (next) vlc.play(); else if (vlc.isPlaying()) vlc.pause(); }
            catch (RuntimeException error) { recover(); }
        } else if (ready) {
            int expected = generation;
            io.post(() -> apply(expected));
        }
        if (!next) save();
        if (!loading && target < 0) message.setText(wanted ? "▶" : "Ⅱ");
        show();
    }

    void paint() {
        // Skipped while the bar is hidden, and the progress is left alone during a drag so the
        // thumb follows the finger.
        if (bar.getVisibility() != View.VISIBLE) return;
        int shown = target >= 0 ? target : position;
        if (!dragging) line.setProgress(shown);
        toggle.setText(wanted ? "Ⅱ" : "▶");
        time.setText(stamp(shown) + (duration > 0 ? " / " + stamp(duration) : ""));
    }

    void show() {
        bar.setVisibility(View.VISIBLE);
        boolean seeking = loading || target >= 0;
        boolean resume = !wanted && !seeking;
        // The message is the clickable resume pill while paused and idle, a status pill while
        // loading or seeking, and hidden otherwise.
        message.setVisibility(resume || seeking ? View.VISIBLE : View.GONE);
        message.setClickable(resume);
        message.setFocusable(false);
        if (resume || seeking) {
            GradientDrawable pill = new GradientDrawable();
            pill.setCornerRadius(owner.dp(30));
            pill.setColor(resume ? 0xf0d4c7ff : 0xd3292444);
            pill.setStroke(owner.dp(1), resume ? 0xffffffff : 0x88dfd7ff);
            message.setBackground(pill);
            message.setTextColor(resume ? 0xff21173e : 0xfff5efff);
            message.setTextSize(resume ? 26 : 19);
            message.setPadding(owner.dp(resume ? 4 : 18), 0, owner.dp(resume ? 0 : 18), 0);
            if (resume) message.setText("▶");
            message.setContentDescription(resume ? tr("Hervatten", "Resume", "Devam et") : message.getText());
            FrameLayout.LayoutParams messageParams =
                    (FrameLayout.LayoutParams) message.getLayoutParams();
            messageParams.width = resume ? owner.dp(60) : ViewGroup.LayoutParams.WRAP_CONTENT;
            message.setLayoutParams(messageParams);
        }
        layer.setKeepScreenOn(wanted);
        paint();
        main.removeCallbacks(hide);
        // Hide the controls again after a short idle period.
        main.postDelayed(hide, 2600);
    }

    /**
     * Only the highlighted button is focusable and requests focus, so system focus follows
     * actionIndex; the tracks button keeps its own background when not chosen.
     */
    void drawActions() {
        for (int index = 0; index < actions.length; index++) {
            TextView button = actions[index];
            boolean chosen = index == actionIndex;
            GradientDrawable bubble = new GradientDrawable();
            bubble.setCornerRadius(owner.dp(9));
            bubble.setColor(chosen ? 0xffc7b5ff : (index == 3 ? 0xff393257 : Color.TRANSPARENT));
            if (chosen) bubble.setStroke(owner.dp(2), 0xffffffff);
            button.setBackground(bubble);
            button.setTextColor(chosen ? 0xff141027 : 0xffdfd7ff);
            button.setSelected(chosen);
            button.setFocusable(chosen);
            if (chosen) button.requestFocus();
        }
    }

    void focusAction(int requested) {
        actionIndex = Math.max(0, Math.min(actions.length - 1, requested));
        show();
        drawActions();
    }

    /**
     * Returns true when a D-pad focus was dropped, so callers treat the input as used up.
     */
    boolean leaveControls() {
        if (actionIndex < 0) return false;
        actionIndex = -1;
        drawActions();
        hideControls();
        return true;
    }

    /**
     * Pauses while asking whether to stop; dismissing without stopping resumes if it was playing
     * and gives a pending load 15 s more, since tick skips checks while the dialog is up.
     */
    void requestExit() {
        if (leaveControls() || closed || suspended || chooser != null
                || owner.isFinishing() || owner.isDestroyed()) return;
        main.removeCallbacks(commit);
        target = -1;
        dragging = false;
        boolean wasPlaying = wanted;
        if (wasPlaying) play(false);
        // Pausing can end in recover(), which may close playback, so closed is checked again.
        if (closed) return;
        AlertDialog choice = new AlertDialog.Builder(owner, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle(tr("Afspelen stoppen?", "Stop playback?", "Oynatma durdurulsun mu?"))
                .setNegativeButton(tr("Blijven kijken", "Keep watching", "İzlemeye devam et"), null)
                .setPositiveButton(tr("Stoppen", "Stop", "Durdur"), (dialog, button) -> {
                    if (closed || owner.video != this) return;
                    chooser = null;
                    owner.closeVideo();
                })
                .create();
        chooser = choice;
        confirmingExit = true;
        choice.setOnDismissListener(dialog -> {
            confirmingExit = false;
            if (chooser == dialog) chooser = null;
            if (deadline > 0) deadline = clock() + 15000;
            if (wasPlaying && !closed && owner.video == this) {
                if (suspended) {
                    // Leave playback stopped until the return silently restarts it.
                    wanted = true;
                    return;
                }
                play(true);
            }
        });
        choice.show();
        // Focus starts on "Keep watching", so a stray confirm does not stop playback.
        choice.getButton(AlertDialog.BUTTON_NEGATIVE).requestFocus();
    }

    /**
     * Down focuses the play/pause button and Back (on release) asks to exit. While a button is
     * focused, left/right move, centre or enter presses it and up leaves; other keys fall through.
     */
    boolean actionKey(KeyEvent event) {
        int key = event.getKeyCode();
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        if (key == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (down && !closed && !suspended && actionIndex < 0) focusAction(1);
            return true;
        }
        if (key == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) requestExit();
            return true;
        }
        if (actionIndex < 0) return false;
        boolean left = key == KeyEvent.KEYCODE_DPAD_LEFT;
        boolean right = key == KeyEvent.KEYCODE_DPAD_RIGHT;
        boolean activate = key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER
                || key == KeyEvent.KEYCODE_NUMPAD_ENTER || key == KeyEvent.KEYCODE_BUTTON_A;
        if (!left && !right && !activate && key != KeyEvent.KEYCODE_DPAD_UP) return false;
        if (down && !closed && !suspended) {
            if (left || right) {
                // The first press always acts; held keys act at most once every 160 ms.
                if (event.getRepeatCount() == 0 || clock() - lastTap >= 160) {
                    lastTap = clock();
                    focusAction(actionIndex + (left ? -1 : 1));
                }
            } else if (event.getRepeatCount() == 0) {
                if (activate) actions[actionIndex].performClick();
                else leaveControls();
            }
        }
        return true;
    }

    /**
     * Track and caption keys open the menu; left/right and rewind/forward step 10 s; centre, enter
     * and play keys change playback; up and down only show the controls. Releases of handled keys
     * are consumed without action.
     */
    boolean key(KeyEvent event) {
        if (actionKey(event)) return true;
        int code = event.getKeyCode();
        if (code == KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK || code == KeyEvent.KEYCODE_CAPTIONS) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) menu();
            return true;
        }
        boolean left = code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_MEDIA_REWIND;
        boolean right = code == KeyEvent.KEYCODE_DPAD_RIGHT
                || code == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD;
        boolean reveal = code == KeyEvent.KEYCODE_DPAD_CENTER
                || code == KeyEvent.KEYCODE_ENTER
                || code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || code == KeyEvent.KEYCODE_BUTTON_A
                || code == KeyEvent.KEYCODE_MEDIA_PLAY
                || code == KeyEvent.KEYCODE_MEDIA_PAUSE;
        if (!left && !right && !reveal
                && code != KeyEvent.KEYCODE_DPAD_UP && code != KeyEvent.KEYCODE_DPAD_DOWN) return false;
        if (event.getAction() != KeyEvent.ACTION_DOWN || closed || suspended) return true;
        if (left || right) {
            if (event.getRepeatCount() == 0 || clock() - lastTap >= 160) {
                lastTap = clock();
                step(left ? -1 : 1);
            }
        }
        else if (event.getRepeatCount() == 0) {
            if (reveal) {
                // PLAY always plays, PAUSE always pauses and the rest toggle; e.g. centre while
                // paused plays.
                boolean playing = code == KeyEvent.KEYCODE_MEDIA_PLAY
                        || (code != KeyEvent.KEYCODE_MEDIA_PAUSE && !wanted);
                play(playing);
            }
            else show();
        }
        return true;
    }

    /**
     * Nothing is saved once finished, so the removed key is not rewritten, and a zero position is
     * never stored.
     */
    void save() {
        if (!finished && id != null && position > 0)
            owner.getPreferences(Context.MODE_PRIVATE).edit().putInt(id, position).apply();
    }

    /**
     * Keeps a pending seek as the position to resume from, saves it and tears everything down;
     * resume() then restarts from that position.
     */
    void pause() {
        if (suspended || closed) return;
        leaveControls();
        suspended = true;
        if (target >= 0) position = target;
        dragging = false;
        target = -1;
        save();
        detach();
        layer.setKeepScreenOn(false);
    }

    void resume() {
        if (!suspended || closed) return;
        suspended = false;
        start();
    }

    /**
     * closed is set first so every later callback and ui() post is skipped; quitSafely lets
     * release work already queued on io still run.
     */
    void close() {
        if (closed) return;
        closed = true;
        save();
        detach();
        thread.quitSafely();
        owner.root.removeView(layer);
    }

    /**
     * One menu row: number is a VLC track id or MediaPlayer track index, -1 meaning Off; a blank
     * name becomes "#" plus number+1, e.g. 2 gives "#3".
     */
    static final class Choice {
        final boolean audio;
        final int number;
        final String name;

        Choice(boolean audio, int number, String name) {
            this.audio = audio;
            this.number = number;
            this.name = name == null || name.trim().isEmpty() ? "#" + (number + 1) : name.trim();
        }
    }
}
