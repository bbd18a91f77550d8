package app.util;

/**
 * Value written by SpanEncoder.
 */
interface SpanRecord {
}
