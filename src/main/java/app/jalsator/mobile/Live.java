/*
 * Shows live video in a native layer placed over the web page and reports readiness or failure
 * back to the page through JavaScript. request() debounces, tune() picks an engine from the
 * settings and per-address memory, and restart() arms an 800 ms stall pulse and races several
 * posts to start either a MediaPlayer through open() or a SecondEngine. seq is a generation
 * counter: cancel() bumps it, and every callback compares its captured generation against it and
 * drops out when stale. recover() tries the other engine once, then marks the stream exhausted and
 * asks the page to take over. Work is split between the main handler ui, the worker handler io and
 * the single-thread executor retire, which performs releases.
 */
package app.jalsator.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.LruCache;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/** Native live-video layer over the page. MediaPlayer setup runs on a worker
 *  thread; players and surfaces are released on a separate executor so the
 *  main thread never waits for those calls. */
final class Live {
  final Player owner;
  final Handler ui;
  final Handler io;
  final HandlerThread worker;
  /**
   * Attached to each later() post so that cancel() removes only those scheduled tasks from io.
   */
  final Object cancelToken = new Object();

  final FrameLayout layer;
  final TextView label;
  TextureView screen;
  Surface surface;
  /**
   * A single thread, so player and surface releases run in the order they were queued.
   */
  final ExecutorService retire = Executors.newSingleThreadExecutor();

  MediaPlayer mp;
  /**
   * Video aspect used by fit(), 16:9 until the player reports a size.
   */
  int vw = 16, vh = 9;
  String resolution = "";
  SecondEngine alternative;

  /** Decoder that kept playing each address, keyed by the address hash. */
  final LruCache<Integer, Boolean> vlcPreferred = new LruCache<>(64);

  /**
   * exhausted is set once recover() gives up; restart() does nothing until tune() or
   * switchDecoder() clears it.
   */
  boolean active, learned, paused, software, useVlc, exhausted;
  /** True while the layer is positioned full-screen. */
  boolean full;

  /** The "maximum" playback setting; prefers VLC when no decoder is known. */
  boolean maximum;

  boolean xtStream;
  Runnable pulse;
  String address;
  /**
   * The page's generation number, echoed back in liveReady and liveRecovery.
   */
  int ticket;
  /**
   * Volatile because it is read on the io thread and written on the main thread.
   */
  volatile int seq;
  Runnable pendingTune;

  /** Presentation-progress clock used to detect stalled playback. */
  final FrameWatch watch = new FrameWatch();
  /**
   * Time of the latest request or tune, used for debouncing and for the timing logs.
   */
  long lastTune;

  Live(Player owner) {
    this.owner = owner;
    ui = new Handler(Looper.getMainLooper());
    worker = new HandlerThread("SWARM-Live");
    worker.start();
    io = new Handler(worker.getLooper());
    layer = new FrameLayout(owner);
    layer.setBackgroundColor(0xff111123);
    layer.setVisibility(View.GONE);
    label = new TextView(owner);
    label.setTextColor(0xffffffff); label.setTextSize(17); label.setGravity(Gravity.CENTER);
    label.setBackgroundColor(0xf01b1934); label.setPadding(16, 18, 16, 18); label.setMaxLines(2);
    layer.addView(label, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    owner.root.addView(layer, 1, 1);
    layer.setOnClickListener(v -> js("liveButton('ok')"));
    layer.setFocusable(false); layer.setFocusableInTouchMode(false);
    // Refits the texture whenever the layer changes size, so the aspect ratio is kept.
    layer.addOnLayoutChangeListener((v, l, t, r, b, l2, t2, r2, b2) -> fit());
    newScreen();
  }

  void later(Runnable work, long millis) {
    io.postAtTime(work, cancelToken, SystemClock.uptimeMillis() + millis);
  }

  void dimensions(int width, int height) {
    if (width > 0 && height > 0) resolution = width + "\u00d7" + height;
  }

  String stats() {
    return (resolution.isEmpty() ? "" : resolution + " \u00b7 ")
        + (useVlc ? (software ? "VLC SW" : "VLC") : "Android");
  }

  /**
   * Going through io first queues the release after io tasks already posted, such as cancel()'s
   * reset, so the player is let go before the surface it drew on.
   */
  void retireSurface(Surface oldSurface, SurfaceTexture oldTexture) {
    io.post(() -> retire.execute(() -> {
      if (oldSurface != null) oldSurface.release();
      if (oldTexture != null) oldTexture.release();
    }));
  }

  /**
   * Gives the old view a listener that only retires its own surface, so its destruction cannot
   * cancel the new generation or clear the new surface.
   */
  void rebuild() {
    cancel();
    TextureView old = screen;
    Surface oldSurface = surface;
    surface = null;
    old.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
      @Override public void onSurfaceTextureAvailable(SurfaceTexture t, int w, int h) {}
      @Override public void onSurfaceTextureSizeChanged(SurfaceTexture t, int w, int h) {}
      @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture t) {
        retireSurface(oldSurface, t); return false;
      }
      @Override public void onSurfaceTextureUpdated(SurfaceTexture t) {}
    });
    layer.removeView(old);
    newScreen();
  }

  /** Debounces rapid tune requests: one arriving within 430 ms of the previous
   *  is delayed briefly and replaced by any later request. */
  void request(String value, int generation, String caption) {
    request(value, generation, caption, false);
  }

  void request(String value, int generation, String caption, boolean xt) {
    if (pendingTune != null) layer.removeCallbacks(pendingTune);
    long now = SystemClock.uptimeMillis();
    // Example: an active tune at 1000 ms and another at 1200 ms gives 200 < 430, so the second
    // waits 125 ms; a third at 1280 ms removes it and takes its place.
    boolean settle = active && now - lastTune < 430;
    lastTune = now;
    pendingTune = () -> { pendingTune = null; xtStream = xt;
      tune(value, generation, caption); };
    if (settle) layer.postDelayed(pendingTune, 125);
    else pendingTune.run();
  }

  void newScreen() {
    screen = new TextureView(owner);
    TextureView view = screen;
    screen.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
      @Override public void onSurfaceTextureAvailable(SurfaceTexture texture, int w, int h) {
        // Callbacks from a view already replaced by rebuild() are ignored.
        if (view != screen) return;
        surface = new Surface(texture);
        // Playback starts here once the new texture exists, which is how rebuild() leads to a
        // restart.
        if (active && !paused) restart();
      }
      @Override public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int w, int h) {}
      @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        Surface old = surface; surface = null; cancel();
        retireSurface(old, texture); return false;
      }
      @Override public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        // Frames are ignored unless a generation is playing and no tune is waiting.
        if (view != screen || pulse == null || surface == null || !active
            || paused || pendingTune != null) return;
        long now = SystemClock.uptimeMillis();
        long value = texture.getTimestamp();
        // Without a texture timestamp, and always for VLC, the arrival time
        // stands in for the frame's presentation time.
        if (watch.frame(useVlc || value == 0 ? System.nanoTime() : value, now)) {
          Log.i("SwarmTiming", "firstFrameMs=" + (now - lastTune) + " decoder="
              + (useVlc ? "VLC" : "Android") + " attempt=" + watch.failures);
          label.setVisibility(View.GONE);
          js("liveReady(" + ticket + ")");
        } else if (!learned && watch.last == now
            && now - watch.first >= 3_500) {
          learned = true; vlcPreferred.put(address.hashCode(), useVlc);
        }
      }
    });
    layer.addView(screen, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
    fit();
  }

  void js(String value) { if (!owner.isDestroyed()) owner.page.evaluateJavascript(value, null); }

  void fit() {
    int width = layer.getWidth(), height = layer.getHeight();
    if (width < 1 || height < 1 || vw < 1 || vh < 1) return;
    // Example: a 1920x1080 layer with 640x480 video gives min(3, 2.25) = 2.25, so the texture is
    // 1440x1080, centred.
    float zoom = Math.min(width / (float) vw, height / (float) vh);
    if (alternative != null) alternative.resize();
    int drawW = Math.max(1, Math.round(vw * zoom));
    int drawH = Math.max(1, Math.round(vh * zoom));
    ViewGroup.LayoutParams current = screen.getLayoutParams();
    if (current == null || current.width != drawW || current.height != drawH)
      screen.setLayoutParams(new FrameLayout.LayoutParams(drawW, drawH, Gravity.CENTER));
  }

  /** Moves and resizes the native layer only. The decoder and the
   *  playback/liveness timers are untouched. */
  void position(float x, float y, float width, float height,
      boolean fullscreen) {
    // The x, y, width and height arguments are fractions of the page size; for example, 0.5 of a
    // 1080-pixel width is 540.
    int parentWidth = owner.page.getWidth(), parentHeight = owner.page.getHeight();
    if (parentWidth == 0 || parentHeight == 0) return;
    full = fullscreen;
    FrameLayout.LayoutParams target = new FrameLayout.LayoutParams(
        fullscreen ? parentWidth : Math.max(1, Math.round(width * parentWidth)),
        fullscreen ? parentHeight : Math.max(1, Math.round(height * parentHeight)),
        Gravity.TOP | Gravity.LEFT);
    if (!fullscreen) {
      target.leftMargin = Math.round(x * parentWidth);
      target.topMargin = Math.round(y * parentHeight);
    }
    FrameLayout.LayoutParams current = (FrameLayout.LayoutParams) layer.getLayoutParams();
    // Layout params are replaced only when they differ, which avoids needless layout passes.
    if (current.width != target.width || current.height != target.height
        || current.leftMargin != target.leftMargin || current.topMargin != target.topMargin
        || current.gravity != target.gravity) layer.setLayoutParams(target);
  }

  /** Restarts the current stream on the opposite engine without changing the
   *  user preference and briefly shows which engine is now used. */
  void switchDecoder() {
    if (!active || paused || address == null) return;
    watch.failures = 0; exhausted = false; useVlc = !useVlc;
    lastTune = SystemClock.uptimeMillis();
    label.setText(useVlc ? "\u21bb  VLC" : "\u21bb  Android");
    label.setVisibility(View.VISIBLE); rebuild();
  }

  void tune(String value, int generation, String caption) {
    lastTune = SystemClock.uptimeMillis(); watch.failures = 0; exhausted = false;
    Boolean known = vlcPreferred.get(value.hashCode());
    SharedPreferences settings = owner.getSharedPreferences("playback", Context.MODE_PRIVATE);
    int preference = settings.getInt("decoder", 0);
    maximum = settings.getBoolean("maximum", false);
    software = preference == 3;
    // With preference 0, the learned engine wins, else VLC if maximum or xtStream is set; 2
    // selects Android, and any other value selects VLC, with 3 also marking software.
    useVlc = preference == 0 ? (known != null ? known : maximum || xtStream) : preference != 2;
    // fresh means no stream and no surface yet; otherwise rebuild() makes a new texture, whose
    // arrival starts playback.
    boolean fresh = !active && surface == null; active = true; ticket = generation; address = value;
    if (!fresh) rebuild(); layer.setVisibility(View.VISIBLE);
    layer.setKeepScreenOn(true);
    label.setText("\u25b6   " + caption + "   \u2026"); label.setVisibility(View.VISIBLE);
    if (fresh && surface != null && !paused) restart();
  }

  void reset() {
    if (mp != null) {
      // mp is cleared first so that callbacks checking p != mp ignore the old player.
      MediaPlayer was = mp; mp = null;
      retire.execute(() -> { try { was.release(); } catch (Exception ignored) {} });
    }
  }

  void cancel() {
    // Bumping seq invalidates every callback that captured the previous generation.
    seq++;
    if (alternative != null) { alternative.close(); alternative = null; }
    if (pulse != null) ui.removeCallbacks(pulse); pulse = null;
    io.removeCallbacksAndMessages(cancelToken);
    // Posted to io so it runs after any open() already executing there and releases the player
    // that call created.
    io.post(this::reset);
  }

  void restart() {
    if (exhausted) return;
    cancel();
    int generation = seq;
    // For xtStream on VLC, the last five characters of the address are replaced by ".ts".
    String value = xtStream && useVlc
        ? address.substring(0, address.length() - 5) + ".ts"
        : address;
    Surface output = surface;
    resolution = ""; learned = false; watch.start(SystemClock.uptimeMillis());
    pulse = new Runnable() { @Override public void run() {
      long now = SystemClock.uptimeMillis();
      if (generation != seq || !active || paused) return;
      if (watch.stalled(now)) recover(generation); else ui.postDelayed(this, 800);
    } };
    ui.postDelayed(pulse, 800);
    boolean vlc = useVlc;
    AtomicBoolean claimed = new AtomicBoolean();
    // Several posts race to start the engine; only the first one to run does.
    Runnable start = () -> { if (generation != seq
        || !claimed.compareAndSet(false, true)) return;
      if (vlc) ui.post(() -> { if (generation == seq) {
        alternative = new SecondEngine(this, generation);
        alternative.start(value, output); } });
      else open(generation, value, output); };
    // One start path waits for retire to finish queued releases, then runs on io.
    io.post(() -> { if (generation != seq) return;
      retire.execute(() -> io.post(start)); });
    // VLC also tries from the main thread after 250 ms; MediaPlayer tries from io after 350 ms,
    // and if no path claims the start within 1.5 s, recover() runs.
    if (vlc) { ui.postDelayed(start, 250); return; }
    later(start, 350);
    ui.postDelayed(() -> { if (generation == seq && !claimed.get())
      recover(generation); }, 1_500);
  }

  void open(int generation, String value, Surface output) {
    if (generation != seq) return;
    MediaPlayer player;
    // A constructor failure counts as a playback failure, like any later error.
    try { player = new MediaPlayer(); } catch (RuntimeException error) { fail(generation); return; }
    mp = player;
    try {
      player.setSurface(output);
      player.setOnVideoSizeChangedListener((p, w, h) -> ui.post(() -> {
        if (generation == seq && w > 0 && h > 0) {
          dimensions(w, h); vw = w; vh = h; fit();
        }
      }));
      player.setOnErrorListener((p, a, b) -> { fail(generation); return true; });
      player.setOnCompletionListener(p -> fail(generation));
      // Prepared callbacks from a player already reset or superseded are dropped.
      player.setOnPreparedListener(p -> { if (generation != seq || p != mp) return;
        try { p.start(); clock(p, generation, -1); } catch (Exception error) { fail(generation); } });
      player.setDataSource(value);
      // setDataSource can block, so the generation is checked again and the player released if it
      // went stale.
      if (generation != seq) { reset(); return; }
      player.prepareAsync();
    } catch (Exception error) { fail(generation); }
  }

  /**
   * Polls the position every second on io; a rise marks moving on the main thread, and the chain
   * ends when the generation or player changes.
   */
  void clock(MediaPlayer player, int generation, int previous) {
    later(() -> { if (generation != seq || player != mp) return;
      int current;
      try { current = player.getCurrentPosition(); } catch (Exception error) { return; }
      if (previous >= 0 && current > previous)
        ui.post(() -> { if (generation == seq) watch.moving = SystemClock.uptimeMillis(); });
      clock(player, generation, current); }, 1_000);
  }

  /**
   * Hops to the main thread, where recover() reads and changes the state.
   */
  void fail(int generation) { ui.post(() -> recover(generation)); }

  void recover(int generation) {
    // Stale or paused generations, and those with a tune waiting, are ignored.
    if (generation != seq || !active || paused || pendingTune != null) return;
    cancel();
    Log.i("SwarmTiming",
        "recoveryMs=" + (SystemClock.uptimeMillis() - lastTune) + " decoder="
            + (useVlc ? "VLC" : "Android"));
    // A second failure within one tune gives up and hands recovery to the page.
    if (watch.failures >= 1) { exhausted = true; label.setText("\u2026");
      label.setVisibility(View.VISIBLE); js("liveRecovery(" + ticket + ")"); return; }
    // A VLC failure forgets the VLC preference learned for this address.
    if (useVlc && address != null) vlcPreferred.remove(address.hashCode());
    watch.failures++; useVlc = !useVlc;
    label.setText(useVlc ? "\u21bb  VLC" : "\u21bb  Android");
    label.setVisibility(View.VISIBLE); int token = seq;
    // The 150 ms delay is dropped if anything changes seq or the state before it runs.
    ui.postDelayed(() -> { if (token == seq && active && !paused && pendingTune == null) rebuild(); }, 150);
  }

  /** Drops any pending tune, hides the layer and releases the engine. */
  void stop() {
    if (pendingTune != null) { layer.removeCallbacks(pendingTune); pendingTune = null; }
    active = false; full = false; address = null; layer.setKeepScreenOn(false);
    layer.setVisibility(View.GONE); cancel();
  }

  /**
   * The surface stays; resume() restarts on it.
   */
  void pause() { paused = true; cancel(); }

  void resume() {
    if (!paused) return;
    paused = false; if (active && surface != null) restart();
  }

  void destroy() {
    // Removing the listener first stops a later destruction from retiring the surface a second
    // time.
    stop(); screen.setSurfaceTextureListener(null);
    Surface old = surface; surface = null;
    // shutdown goes through io so it follows the release posted just before; quitSafely still runs
    // the io messages already due.
    retireSurface(old, null); io.post(retire::shutdown); worker.quitSafely();
  }
}
