/*
 * Declares one method that builds a LogEncoder from an event of type K, a priority and a LogBody.
 */
package app.util;

public interface LogEncoderFactory<K> {

  LogEncoder createEntry(K event, int priority, LogBody entry);
}
