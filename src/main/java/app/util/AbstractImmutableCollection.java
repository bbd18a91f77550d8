package app.util;

import java.util.AbstractCollection;

/**
 * Base for the immutable collections. Subclasses say how to iterate them, how to copy them into an
 * array, and which backing array range, if any, holds their elements.
 */
abstract class AbstractImmutableCollection<E> extends AbstractCollection<E> {

  AbstractImmutableCollection() {}

  /**
   * Iterator whose remove throws.
   */
  abstract ListIteratorBase<E> iteratorBase();

  /**
   * Copies the elements into arrays from arraysOff on and returns the offset after the last one.
   */
  abstract int copyIntoArray(Object[] arrays, int arraysOff);

  /**
   * The backing array; the elements sit from internalOffset() up to internalEnd().
   */
  abstract Object[] internalArray();

  abstract int internalOffset();

  abstract int internalEnd();
}
