package app.util;

/**
 * Value written by BatchEncoder.
 */
interface BatchRecord {
}
