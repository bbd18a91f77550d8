package app.util;

/**
 * Value written by StatusEncoder.
 */
interface StatusRecord {
}
