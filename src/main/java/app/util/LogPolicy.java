package app.util;

/**
 * Policy part of a CallOptions.
 */
public interface LogPolicy {
}
