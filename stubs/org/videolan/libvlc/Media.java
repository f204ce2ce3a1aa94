/*
 * Stand-in for LibVLC's Media (org.videolan.libvlc): the address to play, the options given, and
 * the statistics counters that this folder's MediaPlayer raises while it plays the media.
 */
package org.videolan.libvlc;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.videolan.libvlc.interfaces.IMedia;

public class Media implements IMedia {
    final Uri uri;
    final List<String> options = new ArrayList<>();
    final Stats counters = new Stats();
    boolean hardware = true;

    public Media(LibVLC library, Uri uri) { this.uri = uri; }

    public void setHWDecoderEnabled(boolean enabled, boolean force) { hardware = enabled; }

    public void addOption(String option) { options.add(option); }

    /** A copy of the counters as they stand now. */
    @Override public synchronized Stats getStats() {
        Stats copy = new Stats();
        copy.decodedVideo = counters.decodedVideo;
        copy.decodedAudio = counters.decodedAudio;
        copy.displayedPictures = counters.displayedPictures;
        copy.playedAbuffers = counters.playedAbuffers;
        copy.lostAbuffers = counters.lostAbuffers;
        return copy;
    }

    synchronized void played(boolean video, boolean audio) {
        if (video) { counters.decodedVideo++; counters.displayedPictures++; }
        if (audio) { counters.decodedAudio++; counters.playedAbuffers++; }
    }

    @Override public void release() {}
}
