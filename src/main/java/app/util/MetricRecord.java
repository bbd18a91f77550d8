package app.util;

/**
 * Value written by MetricEncoder.
 */
interface MetricRecord {
}
