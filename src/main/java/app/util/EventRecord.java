package app.util;

/**
 * Value written by EventEncoder.
 */
interface EventRecord {
}
