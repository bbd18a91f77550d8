package app.util;

/**
 * Value written by ConfigEncoder.
 */
interface ConfigRecord {
}
