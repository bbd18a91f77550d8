package app.util;

/**
 * Value written by ProfileEncoder.
 */
interface ProfileRecord {
}
