package app.util;

/**
 * Scheme part of a CallOptions.
 */
public interface LogScheme {
}
