package app.util;

import java.util.Iterator;

/**
 * Iterator over an immutable collection, so remove always throws.
 */
abstract class ListIteratorBase<E> implements Iterator<E> {

  ListIteratorBase() {}

  @Deprecated
  @Override
  public final void remove() {
    throw new UnsupportedOperationException();
  }
}
