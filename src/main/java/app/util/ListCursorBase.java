/*
 * Subclasses supply only get(int); the base keeps one cursor that next reads and then advances,
 * and that previous moves back and then reads. Calling next then previous therefore returns the
 * same element twice. The size is fixed at construction; ListCursor passes list.size().
 */
package app.util;

import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * List iterator over positions 0 to size - 1 that reads each element with get. The position lies
 * between elements, from 0 to size; add and set throw.
 */
abstract class ListCursorBase<E> extends ListIteratorBase<E> implements ListIterator<E> {

  private final int size;

  private int position;

  /**
   * Position may equal size: with size 3 and position 3, hasNext is false and previous returns
   * element 2.
   */
  ListCursorBase(int size, int position) {
    Preconditions.checkPosition(position, size, "index");
    this.size = size;
    this.position = position;
  }

  abstract E get(int index);

  @Override
  public final boolean hasNext() {
    return position < size;
  }

  @Override
  public final E next() {
    if (!hasNext()) {
      throw new NoSuchElementException();
    }
    // Post-increment: at position 0 this reads element 0, and nextIndex then reports 1.
    return get(position++);
  }

  @Override
  public final int nextIndex() {
    return position;
  }

  @Override
  public final boolean hasPrevious() {
    return position > 0;
  }

  @Override
  public final E previous() {
    if (!hasPrevious()) {
      throw new NoSuchElementException();
    }
    return get(--position);
  }

  @Override
  public final int previousIndex() {
    return position - 1;
  }

  @Deprecated
  @Override
  public final void set(E e) {
    throw new UnsupportedOperationException();
  }

  @Deprecated
  @Override
  public final void add(E e) {
    throw new UnsupportedOperationException();
  }
}
