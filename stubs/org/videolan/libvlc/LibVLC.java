/*
 * Stand-in for LibVLC's library handle (org.videolan.libvlc). The real package is an AAR of
 * native Android libraries that the JVM host cannot load; this one only carries the options that
 * SecondEngine and Vod pass in, and playback happens in this folder's MediaPlayer.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LibVLC {
    final List<String> options;

    public LibVLC(Context context, List<String> options) { this.options = new ArrayList<>(options); }

    public void release() {}
}
