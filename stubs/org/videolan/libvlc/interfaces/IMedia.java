/*
 * Stand-in for LibVLC's media interface (org.videolan.libvlc.interfaces): the members that
 * SecondEngine and Vod call, with the statistics counters that the stand-in player raises while
 * it plays.
 */
package org.videolan.libvlc.interfaces;

public interface IMedia {
    class Stats {
        public int decodedVideo, decodedAudio, displayedPictures, playedAbuffers, lostAbuffers;
    }

    Stats getStats();

    void release();
}
