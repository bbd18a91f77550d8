package app.util;

/**
 * List iterator over an ImmutableList, starting at index.
 */
final class ListCursor<E> extends ListCursorBase<E> {

  private final ImmutableList<E> list;

  ListCursor(ImmutableList<E> list, int index) {
    super(list.size(), index);
    this.list = list;
  }

  @Override
  final E get(int index) {
    return list.get(index);
  }
}
