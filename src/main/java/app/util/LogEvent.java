package app.util;

/**
 * One event to log, with its metadata and options. It is serialised as a whole, so it is its own
 * record.
 */
public final class LogEvent {

  private LogMeta meta;

  private LogOptions options;

  final LogEvent record() {
    return this;
  }

  final LogMeta meta() {
    return meta;
  }

  final void setMeta(LogMeta meta) {
    this.meta = meta;
  }

  final void setOptions(LogOptions options) {
    this.options = options;
  }
}
