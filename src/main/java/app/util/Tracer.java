package app.util;

import android.os.SystemClock;

/**
 * Marks the start of an encoding pass.
 */
final class Tracer {

  private Tracer() {}

  /**
   * Returns the start time in milliseconds since boot.
   */
  static long start() {
    return SystemClock.elapsedRealtime();
  }
}
