package app.util;

/**
 * Writes an encoded event out with the given options.
 */
interface LogWriter {

  void write(LogEncoder event, LogOptions options);
}
