/*
 * Plays a stream URI through LibVLC onto a given Surface and watches its audio for stalls. start
 * builds the library and player, wires error and end events plus video-layout callbacks that post
 * to the UI handler, then schedules monitor. monitor calls observe on each poll, and observe
 * compares played and decoded audio counters with the previous poll. Failures go to live.fail with
 * this generation, and close detaches views at once but stops and releases the native objects on
 * live.retire.
 */
package app.jalsator.mobile;

import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import java.util.ArrayList;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;

// LibVLC playback engine bound to one playback generation of Live; any callback from an
// older generation is ignored.
final class SecondEngine {
  final Live live;
  final int generation;

  LibVLC lib;
  MediaPlayer player;
  /**
   * Counters from the previous poll; -1 marks that no poll has run yet.
   */
  int lastAudio = -1;
  int lastDecoded = -1;
  /**
   * Uptime in ms of the last audio progress; 0 before the first poll, which always counts as
   * progress.
   */
  long lastProgress;
  boolean observedAudio;
  boolean reported;
  /**
   * 0 until the audio track has been reselected once, 1 afterwards, so a later stall goes to the
   * fail branch instead.
   */
  int stage = 0;
  /**
   * Last size passed to setWindowSize, used to skip repeated calls with an unchanged size.
   */
  int windowWidth;
  int windowHeight;

  SecondEngine(Live live, int generation) {
    this.live = live;
    this.generation = generation;
  }

  void start(String source, Surface surface) {
    if (generation != live.seq) return;
    if (surface == null || !surface.isValid()) {
      live.fail(generation);
      return;
    }

    try {
      ArrayList<String> options = new ArrayList<>();
      options.add("--quiet");
      options.add("--no-video-title-show");
      // When live.maximum is set, adaptive streams are told to prefer the highest quality.
      if (live.maximum) options.add("--adaptive-logic=highest");
      lib = new LibVLC(live.owner.getApplicationContext(), options);
      player = new MediaPlayer(lib);
      // Play through the audiotrack output with digital passthrough disabled.
      player.setAudioOutput("audiotrack");
      player.setAudioDigitalOutputEnabled(false);
      player.setEventListener(event -> {
        if (generation != live.seq) return;
        switch (event.type) {
          case MediaPlayer.Event.EncounteredError:
          case MediaPlayer.Event.EndReached:
            live.fail(generation);
            break;
          default:
            break;
        }
      });
      player.getVLCVout().setVideoSurface(surface, null);
      player.getVLCVout().attachViews((vout, width, height, visibleWidth, visibleHeight, sarNum, sarDen) -> {
        live.ui.post(() -> {
          if (generation != live.seq || visibleWidth <= 0 || visibleHeight <= 0) return;
          // Apply the sample aspect ratio to the displayed width.
          live.vw = sarNum > 0 && sarDen > 0 ? Math.round((float) visibleWidth * sarNum / sarDen) : visibleWidth;
          live.dimensions(visibleWidth, visibleHeight);
          live.vh = visibleHeight;
          live.fit();
        });
      });
      // Pushes the layer's current size right after the views are attached.
      resize();

      Media media = new Media(lib, Uri.parse(source));
      try {
        media.setHWDecoderEnabled(!live.software, false);
        media.addOption(":network-caching=750");
        player.setMedia(media);
      } finally {
        // Releases this local Media reference after handing it to the player, even if setMedia
        // throws.
        media.release();
      }
      player.play();
      live.ui.postDelayed(this::monitor, 1200);
    } catch (RuntimeException | LinkageError error) {
      live.fail(generation);
    }
  }

  // Polls playback statistics every 1.2 s for this generation. When audio output stops
  // progressing, first reselects the audio track once, then hands over to another engine.
  void monitor() {
    if (generation != live.seq || player == null) return;
    try {
      // Before live.watch.seen, polling only reschedules; an exception stops polling without
      // reporting failure.
      if (live.watch.seen && !observe()) return;
    } catch (RuntimeException | LinkageError ignored) {
      return;
    }
    if (generation == live.seq) live.ui.postDelayed(this::monitor, 1200);
  }

  // Returns false once the engine has been reported as failed, so polling stops.
  boolean observe() {
    long now = SystemClock.uptimeMillis();
    int track = player.getAudioTrack();
    IMedia media = player.getMedia();
    if (media == null) return true;
    IMedia.Stats status;
    try {
      status = media.getStats();
    } finally {
      // The Media returned by getMedia is released once its stats are read.
      media.release();
    }
    if (status == null) return true;

    int audio = status.playedAbuffers;
    int decoded = status.decodedAudio;
    boolean healthy = status.decodedVideo > 0
        || status.displayedPictures > 0
        || status.decodedAudio > 0
        || status.playedAbuffers > 0;
    // Records that audio existed at some point; this decides whether a second stall fails the
    // engine.
    if (track >= 0 || decoded > 0) observedAudio = true;
    // Logs one timing line once 1.9 s have passed since live.watch.first; cleared again on
    // reselection.
    if (!reported && now - live.watch.first >= 1_900L) {
      Log.i("SwarmTiming", "audioTrack=" + track + " decoded=" + decoded
          + " played=" + audio + " lost=" + status.lostAbuffers
          + " video=" + status.displayedPictures);
      reported = true;
    }
    // Progress means more played buffers, or, while none have played, more decoded audio with no
    // lost buffers. For example, played 0 to 0 and decoded 40 to 55 counts when lost is 0, but not
    // when lost is 3.
    if (lastProgress == 0
        || audio > lastAudio
        || (audio == 0
            && lastAudio == 0
            && decoded > lastDecoded
            && status.lostAbuffers == 0)) {
      lastProgress = now;
    }
    lastAudio = audio;
    lastDecoded = decoded;
    // Only act when decoding has started, audio has not progressed for 5 s and data
    // arrived recently.
    if (!healthy || now - lastProgress < 5_000 || now - live.watch.last >= 1_800) return true;

    // With no current track, takes the first listed description whose id is not negative.
    int selected = track;
    if (selected < 0) {
      MediaPlayer.TrackDescription[] tracks = player.getAudioTracks();
      if (tracks != null)
        for (MediaPlayer.TrackDescription item : tracks)
          if (item.id >= 0) {
            selected = item.id;
            break;
          }
    }
    if (selected >= 0 && stage == 0) {
      stage = 1;
      // Restarts the 5 s window so the reselected track gets a fresh chance.
      lastProgress = now;
      reported = false;
      Log.i("SwarmTiming", "reselect audio");
      // Turns audio off first when a track is active, then selects the track again.
      if (track >= 0) player.setAudioTrack(-1);
      player.setAudioTrack(selected);
    } else if (observedAudio || live.xtStream) {
      Log.i("SwarmTiming", "audio stalled, switching engine");
      live.fail(generation);
      return false;
    }
    return true;
  }

  void resize() {
    int width = live.layer.getWidth();
    int height = live.layer.getHeight();
    if (player == null || width <= 0 || height <= 0) return;
    if (width == windowWidth && height == windowHeight) return;
    try {
      player.getVLCVout().setWindowSize(width, height);
      windowWidth = width;
      windowHeight = height;
    } catch (RuntimeException | LinkageError error) {
      live.fail(generation);
    }
  }

  void close() {
    // Fields are cleared first so monitor and resize stop; the listener is removed on the calling
    // thread, and stop and release errors are ignored.
    MediaPlayer localPlayer = player;
    LibVLC localLibrary = lib;
    player = null;
    lib = null;
    if (localPlayer != null) {
      try {
        localPlayer.setEventListener(null);
        localPlayer.getVLCVout().detachViews();
      } catch (RuntimeException | LinkageError ignored) {
      }
    }
    live.retire.execute(() -> {
      if (localPlayer != null) {
        try {
          localPlayer.stop();
        } catch (RuntimeException | LinkageError ignored) {
        }
        try {
          localPlayer.release();
        } catch (RuntimeException | LinkageError ignored) {
        }
      }
      if (localLibrary != null) {
        try {
          localLibrary.release();
        } catch (RuntimeException | LinkageError ignored) {
        }
      }
    });
  }
}
