package app.util;

import java.util.List;
import java.util.Map;

/**
 * Keeps the key to collection map behind the wrapped views and the number of values over all
 * keys. A key stays in the map only while its collection is not empty.
 */
class MultiMapOwner {

  final Map map;

  int totalSize;

  MultiMapOwner(Map map) {
    this.map = map;
  }

  /**
   * Returns a list view of key's values; ancestor, if set, is the view that keeps the map entry.
   */
  final List wrapList(Object key, List list, WrappedCollection ancestor) {
    return new WrappedList(this, key, list, ancestor);
  }
}
