package app.util;

/**
 * Value written by ReportEncoder.
 */
interface ReportRecord {
}
