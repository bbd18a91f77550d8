package app.util;

/**
 * ImmutableList backed by the first size slots of an array. INSTANCE is the shared empty one.
 */
final class ArrayImmutableList<E> extends ImmutableList<E> {

  static final ArrayImmutableList<Object> INSTANCE = new ArrayImmutableList<>(new Object[0], 0);

  final transient Object[] array;

  private final transient int size;

  ArrayImmutableList(Object[] array, int size) {
    this.array = array;
    this.size = size;
  }

  @Override
  public final E get(int index) {
    Preconditions.checkIndex(index, size, "index");
    return (E) array[index];
  }

  @Override
  public final int size() {
    return size;
  }

  @Override
  final Object[] internalArray() {
    return array;
  }

  @Override
  final int internalOffset() {
    return 0;
  }

  @Override
  final int internalEnd() {
    return size;
  }
}
