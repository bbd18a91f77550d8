package app.util;

/**
 * Map from keys to one or more values each.
 */
public interface Multimap<K, V> {
}
