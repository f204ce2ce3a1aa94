/*
 * Tracks when presentation timestamps last changed, to tell a stalled stream from a moving one.
 * start() resets each attempt, frame() receives texture timestamps, stalled() is polled, and
 * failures are cleared once 30 s of unbroken progress is seen.
 */
package app.jalsator.mobile;

/** Pure presentation-progress timing used to distinguish decoded video from a
 *  connected or buffered transport. */
final class FrameWatch {
  long first;
  long last;
  long opened;
  long pts;
  boolean seen;
  long moving;
  int failures;

  void start(long nowMillis) {
    first = last = opened = nowMillis;
    pts = Long.MIN_VALUE;
    seen = false;
    moving = -1;
  }

  boolean frame(long value, long nowMillis) {
    if (value == pts) return false;
    boolean initial = !seen;
    if (!seen || nowMillis - last > 3000) first = nowMillis;
    pts = value;
    last = nowMillis;
    seen = true;
    if (nowMillis - first >= 30_000) failures = 0;
    return initial;
  }

  boolean stalled(long nowMillis) {
    boolean engineMoving =
        moving >= 0 && nowMillis - moving < 2_500;
    // Recent engine progress (moving) shortens the allowed gap to 5.5 s; otherwise 12 s after
    // frames or 10 s before any.
    return nowMillis - last >= (seen ? (engineMoving ? 5_500 : 12_000)
        : (engineMoving ? 5_500 : 10_000));
  }

  boolean retry() { return ++failures <= 2; }
}
