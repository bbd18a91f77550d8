package app.util;

/**
 * One header of a CallOptions.
 */
public interface HeaderValue {
}
