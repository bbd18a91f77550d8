package app.util;

/**
 * Metadata of a LogEvent: the name of the source it came from.
 */
public final class LogMeta {

  private final String source;

  public LogMeta(String source) {
    this.source = source;
  }

  public final String source() {
    return source;
  }
}
