/*
 * Adds List operations to WrappedCollection for keys whose values are a List: index-based reads
 * refresh and forward to the delegate, and index-based changes keep totalSize and the map entry in
 * step like the inherited methods. Sublists are wrapped by the owner with a root ancestor, so
 * changes through them update the same counts and entry.
 */
package app.util;

import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

import org.checkerframework.checker.nullness.compatqual.NullableDecl;

class WrappedList extends WrappedCollection implements List {

  /**
   * The same MultiMapOwner passed to the superclass constructor.
   */
  final MultiMapOwner owner3;

  WrappedList(
    MultiMapOwner owner,
    @NullableDecl Object key,
    List delegate,
    @NullableDecl WrappedCollection ancestor) {
    super(owner, key, delegate, ancestor);
    this.owner3 = owner;
  }

  /**
   * List.add(int, Object) either inserts or throws, so totalSize rises unconditionally; wasEmpty
   * decides whether the list must be put back into the map.
   */
  @Override
  public final void add(int index, Object element) {
    refreshIfEmpty();
    boolean wasEmpty = delegate.isEmpty();
    ((List) delegate).add(index, element);
    owner3.totalSize ++;
    if (wasEmpty) {
      addToMap();
    }
  }

  /**
   * Same accounting as addAll without an index, e.g. inserting 2 values into an empty list raises
   * totalSize by 2 and puts the list into the map.
   */
  @Override
  public final boolean addAll(int index, Collection c) {
    if (c.isEmpty()) {
      return false;
    }
    int oldSize = size();
    boolean changed = ((List) delegate).addAll(index, c);
    if (changed) {
      int newSize = delegate.size();
      owner3.totalSize += newSize - oldSize;
      if (oldSize == 0) {
        addToMap();
        changed = true;
      }
    }
    return changed;
  }

  @Override
  public final Object get(int index) {
    refreshIfEmpty();
    return ((List) delegate).get(index);
  }

  @Override
  public final int indexOf(Object o) {
    refreshIfEmpty();
    return ((List) delegate).indexOf(o);
  }

  @Override
  public final int lastIndexOf(Object o) {
    refreshIfEmpty();
    return ((List) delegate).lastIndexOf(o);
  }

  @Override
  public final ListIterator listIterator() {
    refreshIfEmpty();
    return new WrappedListIterator(this);
  }

  @Override
  public final ListIterator listIterator(int index) {
    refreshIfEmpty();
    return new WrappedListIterator(this, index);
  }

  /**
   * List.remove(int) removes exactly one element or throws, so totalSize drops by one and the key
   * goes if the list is now empty.
   */
  @Override
  public final Object remove(int index) {
    refreshIfEmpty();
    Object oldValue = ((List) delegate).remove(index);
    owner3.totalSize --;
    removeIfEmpty();
    return oldValue;
  }

  /**
   * Replacing an element keeps the size, so neither totalSize nor the map changes.
   */
  @Override
  public final Object set(int index, Object element) {
    refreshIfEmpty();
    return ((List) delegate).set(index, element);
  }

  /**
   * The ancestor passed is this view when it has none, else its own ancestor, so sublists of
   * sublists do not form a chain.
   */
  @Override
  public final List subList(int fromIndex, int toIndex) {
    refreshIfEmpty();
    return owner3.wrapList(
      key,
      ((List) delegate).subList(fromIndex, toIndex),
      ancestor == null? this: ancestor);
  }
}
