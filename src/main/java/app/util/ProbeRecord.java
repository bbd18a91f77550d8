package app.util;

/**
 * Value written by ProbeEncoder.
 */
interface ProbeRecord {
}
