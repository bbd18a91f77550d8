/*
 * Base for read-only random-access lists whose queries, equality, hashing, iteration and sublists
 * are all built on size() and get(). The index-based mutators throw UnsupportedOperationException.
 * Nulls are rejected by of and are never found by indexOf, lastIndexOf or contains. Empty results
 * share one empty ArrayImmutableList instance and one cursor at position 0.
 */
package app.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.RandomAccess;

import org.checkerframework.checker.nullness.compatqual.NullableDecl;

public abstract class ImmutableList<E>
  extends AbstractImmutableCollection<E>
  implements List<E>, RandomAccess {

  /**
   * Shared cursor over the empty list; listIterator returns it for every empty list, so iterating
   * an empty list allocates nothing.
   */
  private static final ListCursorBase<Object> EMPTY =
    new ListCursor<>(ArrayImmutableList.INSTANCE, 0);

  ImmutableList() {}

  /**
   * Both values go into a fresh array, which is then scanned so a null fails with its position,
   * e.g. of(a, null) throws "at index 1" and builds nothing.
   */
  public static <E> ImmutableList<E> of(E e1, E e2) {
    Object[] elements = new Object[2];
    elements[0] = e1;
    elements[1] = e2;
    for (int i = 0; i < 2; i++) {
      if (elements[i] == null) {
        throw new NullPointerException("at index " + i);
      }
    }
    return construct(elements, 2);
  }

  /**
   * Hands the array and size to ArrayImmutableList; size 0 returns the shared empty instance and
   * ignores the array.
   */
  static <E> ImmutableList<E> construct(Object[] arrays, int size) {
    if (size == 0) {
      return (ImmutableList<E>) ArrayImmutableList.INSTANCE;
    }
    return new ArrayImmutableList<>(arrays, size);
  }

  /**
   * Each index-based mutator here is final and throws, so no subclass can make the list writable
   * through them.
   */
  @Deprecated
  @Override
  public final void add(int index, E element) {
    throw new UnsupportedOperationException();
  }

  @Deprecated
  @Override
  public final boolean addAll(int index, Collection<? extends E> newElements) {
    throw new UnsupportedOperationException();
  }

  @Override
  public final boolean contains(@NullableDecl Object o) {
    return indexOf(o) >= 0;
  }

  /**
   * Follows the List contract: equal to any List of the same size whose elements match in order,
   * e.g. an ArrayList with the same elements. RandomAccess lists are compared by index; others by
   * walking both iterators, where the final !it2.hasNext() catches an iterator yielding more
   * elements than its size reported.
   */
  @Override
  public final boolean equals(@NullableDecl Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof List)) {
      return false;
    }

    List<?> that = (List<?>) obj;
    int size = size();
    if (size != that.size()) {
      return false;
    }

    if (that instanceof RandomAccess) {
      for (int i = 0; i < size; i++) {
        if (!Objects.equals(get(i), that.get(i))) {
          return false;
        }
      }
      return true;
    } else {
      var it1 = iterator();
      var it2 = that.iterator();
      while (it1.hasNext()) {
        if (!it2.hasNext() || !Objects.equals(it1.next(), it2.next())) {
          return false;
        }
      }
      return !it2.hasNext();
    }
  }

  @Override
  public final ListIteratorBase<E> iteratorBase() {
    return listIterator(0);
  }

  /**
   * Uses the List.hashCode formula so equal lists of other types hash alike, e.g. [a, b] gives
   * 31*(31*1 + a.hashCode()) + b.hashCode(); each element is dereferenced, so this relies on
   * elements being non-null.
   */
  @Override
  public final int hashCode() {
    int hashCode = 1;
    int size = this.size();
    for (int i = 0; i < size; i++) {
      hashCode = 31 * hashCode + this.get(i).hashCode();
    }
    return hashCode;
  }

  /**
   * A null argument returns -1 at once without scanning; otherwise the first index whose element
   * equals it.
   */
  @Override
  public final int indexOf(@NullableDecl Object object) {
    return object == null? -1: firstIndexOf(object);
  }

  private int firstIndexOf(Object object) {
    int size = size();
    for (int i = 0; i < size; i++) {
      if (object.equals(get(i))) {
        return i;
      }
    }
    return -1;
  }

  @Override
  public final Iterator iterator() {
    return listIterator(0);
  }

  @Override
  public final int lastIndexOf(@NullableDecl Object object) {
    return object == null? -1: lastIndexOfNonNull(object);
  }

  /**
   * Pre-decrementing starts at size-1 and stops after index 0; an empty list returns -1 without
   * calling get.
   */
  private int lastIndexOfNonNull(Object object) {
    int size = size();
    while (--size >= 0) {
      if (object.equals(get(size))) {
        return size;
      }
    }
    return -1;
  }

  @Override
  public final ListIterator listIterator() {
    return listIterator(0);
  }

  /**
   * Writes elements from slot arraysOff on and returns the index just past the last write, e.g. 3
   * elements at offset 2 fill slots 2 to 4 and return 5; the caller must size the array.
   */
  @Override
  int copyIntoArray(Object[] arrays, int arraysOff) {
    int length = size();
    for (int i = 0; i < length; i++) {
      arrays[arraysOff + i] = get(i);
    }
    return arraysOff + length;
  }

  /**
   * After the range check, a full range returns this and an empty range the shared empty list;
   * otherwise a read-through view, e.g. subList(1, 3) of a 5-element list is a 2-element view at
   * offset 1.
   */
  @Override
  public ImmutableList<E> subList(int fromIndex, int toIndex) {
    Preconditions.checkRange(fromIndex, toIndex, size());
    int length = toIndex - fromIndex;
    if (length == size()) {
      return this;
    }
    if (length == 0) {
      return (ImmutableList<E>) ArrayImmutableList.INSTANCE;
    }
    return new ImmutableSubList(this, fromIndex, length);
  }

  @Deprecated
  @Override
  public final E remove(int index) {
    throw new UnsupportedOperationException();
  }

  /**
   * index may equal size(), placing the cursor past the end; an empty list gets the shared EMPTY
   * cursor, which fits because 0 is then the only allowed index.
   */
  @Override
  public final ListCursorBase<E> listIterator(int index) {
    Preconditions.checkPosition(index, size(), "index");
    return isEmpty()?
      (ListCursorBase<E>) EMPTY:
      new ListCursor<>(this, index);
  }

  @Deprecated
  @Override
  public final E set(int index, E element) {
    throw new UnsupportedOperationException();
  }
}
