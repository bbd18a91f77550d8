package app.util;

/**
 * One trailer of a CallOptions.
 */
public interface TrailerValue {
}
