/*
 * A Multimap whose getValues returns a List and accepts a null key.
 */
package app.util;

import java.util.List;

import org.checkerframework.checker.nullness.compatqual.NullableDecl;

public interface MultiValueMap<K, V> extends Multimap<K, V> {

  List<V> getValues(@NullableDecl K key);
}
