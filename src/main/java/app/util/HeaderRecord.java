package app.util;

/**
 * Value written by HeaderEncoder.
 */
interface HeaderRecord {
}
