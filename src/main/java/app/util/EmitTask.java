/*
 * Packages a LogWriter, a LogEncoder and LogOptions so that a later run(), on whichever thread
 * executes it, calls writer.write with them.
 */
package app.util;

final class EmitTask implements Runnable {

  private final LogWriter writer;

  private final LogEncoder event;

  private final LogOptions options;

  EmitTask(LogWriter writer, LogEncoder event, LogOptions options, byte[] encoded) {
    this.writer = writer;
    this.event = event;
    this.options = options;
  }

  @Override
  public final void run() {
    writer.write(event, options);
  }
}
