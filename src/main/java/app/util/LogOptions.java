package app.util;

/**
 * Options attached to a LogEvent and passed to a LogWriter with it.
 */
public interface LogOptions {
}
