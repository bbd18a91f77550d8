/*
 * A read-only window of size elements starting at offset inside another ImmutableList; get shifts
 * each index by offset and reads the original, so no elements are copied. Further sublists are
 * taken from the original rather than stacking views.
 */
package app.util;

final class ImmutableSubList extends ImmutableList {

  final ImmutableList original;

  final transient int
    offset,
    size;

  ImmutableSubList(ImmutableList original, int offset, int size) {
    this.original = original;
    this.offset = offset;
    this.size = size;
  }

  @Override
  public final Object get(int index) {
    // The index is checked against this view's size, so index size fails even when the original
    // holds more elements.
    Preconditions.checkIndex(index, size, "index");
    return original.get(index + offset);
  }

  @Override
  final Object[] internalArray() {
    return original.internalArray();
  }

  @Override
  final int internalOffset() {
    return original.internalOffset() + offset;
  }

  /**
   * E.g. original internal offset 4, offset 2 and size 3 give the range 6 to 9 in the shared
   * array.
   */
  @Override
  final int internalEnd() {
    return original.internalOffset() + offset + size;
  }

  /**
   * The range is checked against this view, then shifted and passed on, e.g. offset 2 and
   * subList(1, 3) become original.subList(3, 5).
   */
  @Override
  public final ImmutableList subList(int fromIndex, int toIndex) {
    Preconditions.checkRange(fromIndex, toIndex, size);
    return original.subList(fromIndex + offset, toIndex + offset);
  }

  @Override
  public final int size() {
    return size;
  }
}
