/*
 * Extends WrappedIterator with ListIterator moves and edits over a WrappedList's delegate. The
 * navigation methods and set first check that the view still uses the collection seen at creation.
 * add also raises the multimap's totalSize and, when the list was empty before, puts it into the
 * map.
 */
package app.util;

import java.util.List;
import java.util.ListIterator;

final class WrappedListIterator extends WrappedIterator implements ListIterator {

  final WrappedList owner2;

  WrappedListIterator(WrappedList owner) {
    super(owner);
    this.owner2 = owner;
  }

  /**
   * The delegate is asked for an iterator at i before any refresh, so callers refresh first, as
   * WrappedList.listIterator does.
   */
  public WrappedListIterator(WrappedList owner, int i) {
    super(owner, ((List) owner.delegate).listIterator(i));
    this.owner2 = owner;
  }

  @Override
  public final void add(Object o) {
    // Emptiness is read before inserting, since afterwards the list is never empty and the map
    // entry would not be restored.
    boolean wasEmpty = owner2.isEmpty();
    checkForComodification();
    ((ListIterator) iterator).add(o);
    owner2.owner3.totalSize ++;
    if (wasEmpty) {
      owner2.addToMap();
    }
  }

  @Override
  public final boolean hasPrevious() {
    checkForComodification();
    return ((ListIterator) iterator).hasPrevious();
  }

  @Override
  public final int nextIndex() {
    checkForComodification();
    return ((ListIterator) iterator).nextIndex();
  }

  @Override
  public final Object previous() {
    checkForComodification();
    return ((ListIterator) iterator).previous();
  }

  @Override
  public final int previousIndex() {
    checkForComodification();
    return ((ListIterator) iterator).previousIndex();
  }

  @Override
  public final void set(Object o) {
    checkForComodification();
    ((ListIterator) iterator).set(o);
  }
}
