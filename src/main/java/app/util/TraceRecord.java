package app.util;

/**
 * Value written by TraceEncoder.
 */
interface TraceRecord {
}
