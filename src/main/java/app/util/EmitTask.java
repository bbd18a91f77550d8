package app.util;

final class EmitTask implements Runnable {

  private final LogWriter encoder;

  private final LogEncoder event;

  private final LogOptions options;

  EmitTask(LogWriter encoder, LogEncoder event, LogOptions options, byte[] encoded) {
    this.encoder = encoder;
    this.event = event;
    this.options = options;
  }

  @Override
  public final void run() {
    // Each run writes the same event with the stored options.
    encoder.write(event, options);
  }
}
