/*
 * Removes every element by calling remove after each next, so the iterator must support remove; a
 * null iterator fails at once.
 */
package app.util;

import java.util.Iterator;
import java.util.Objects;

public final class Iterators {

  static void drain(Iterator<?> iterator) {
    Objects.requireNonNull(iterator);
    while (iterator.hasNext()) {
      iterator.next();
      iterator.remove();
    }
  }
}
