package app.util;

/**
 * Sink part of a CallOptions.
 */
public interface LogSink {
}
