/*
 * A live view of the values stored under one key in a multimap whose owner keeps a
 * key-to-collection map and a running totalSize. Each change goes to delegate and then moves
 * owner.totalSize by the size difference; the first element added puts the collection into the
 * map, and emptying it removes the key. Views made from a sublist point at an ancestor that owns
 * the map entry, so map updates and refreshes are forwarded to it.
 */
package app.util;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Objects;

import org.checkerframework.checker.nullness.compatqual.NullableDecl;

class WrappedCollection extends AbstractCollection {

  final MultiMapOwner owner;

  @NullableDecl
  final Object key;

  /**
   * Not final: for a view without an ancestor, refreshIfEmpty swaps an empty delegate for the
   * collection the map currently holds under key.
   */
  Collection delegate;

  @NullableDecl
  final WrappedCollection ancestor;

  /**
   * The ancestor's delegate at construction; if the ancestor later switches collections, this no
   * longer matches and refreshIfEmpty throws ConcurrentModificationException.
   */
  @NullableDecl
  final Collection ancestorDelegate;

  WrappedCollection(
    MultiMapOwner owner,
    @NullableDecl Object key,
    Collection delegate,
    @NullableDecl WrappedCollection ancestor) {
    this.owner = owner;
    this.key = key;
    this.delegate = delegate;
    this.ancestor = ancestor;
    this.ancestorDelegate = ancestor == null? null: ancestor.delegate;
  }

  /**
   * wasEmpty is read after the refresh, so a view whose key was dropped from the map puts its
   * delegate back under key on the next successful add.
   */
  @Override
  public final boolean add(Object o) {
    refreshIfEmpty();
    boolean wasEmpty = delegate.isEmpty();
    boolean changed = delegate.add(o);
    if (changed) {
      owner.totalSize ++;
      if (wasEmpty) {
        addToMap();
        changed = true;
      }
    }
    return changed;
  }

  /**
   * An empty argument returns early without touching the map; totalSize grows by the real size
   * change, e.g. adding [x, y] to a Set delegate already holding x raises it by 1, not 2.
   */
  @Override
  public final boolean addAll(Collection c) {
    if (c.isEmpty()) {
      return false;
    }
    int oldSize = size();
    boolean changed = delegate.addAll(c);
    if (changed) {
      int newSize = delegate.size();
      owner.totalSize += newSize - oldSize;
      if (oldSize == 0) {
        addToMap();
        changed = true;
      }
    }
    return changed;
  }

  /**
   * Only a view without an ancestor changes the map, and only when its whole delegate is empty; an
   * emptied sublist leaves the key while its parent still holds values.
   */
  final void removeIfEmpty() {
    if (ancestor != null) {
      ancestor.removeIfEmpty();
    } else if (delegate.isEmpty()) {
      owner.map.remove(key);
    }
  }

  /**
   * Already empty returns before touching the map; otherwise totalSize drops by the count cleared,
   * e.g. 3 values lower it by 3.
   */
  @Override
  public final void clear() {
    int oldSize = size();
    if (oldSize == 0) {
      return;
    }
    delegate.clear();
    owner.totalSize -= oldSize;
    removeIfEmpty();
  }

  @Override
  public final boolean contains(Object o) {
    refreshIfEmpty();
    return delegate.contains(o);
  }

  @Override
  public final boolean containsAll(Collection c) {
    refreshIfEmpty();
    return delegate.containsAll(c);
  }

  /**
   * Defers to the delegate, so a view equals any collection its delegate equals, e.g. a plain list
   * with the same elements.
   */
  @Override
  public final boolean equals(@NullableDecl Object object) {
    if (object == this) {
      return true;
    }
    refreshIfEmpty();
    return delegate.equals(object);
  }

  /**
   * A sublist refreshes its ancestor first, then throws ConcurrentModificationException if the
   * ancestor's collection was replaced, since its own delegate belongs to the old one. A view
   * without an ancestor keeps a non-empty delegate and replaces an empty one with the map's
   * current collection for key, if there is one.
   */
  final void refreshIfEmpty() {
    if (ancestor != null) {
      ancestor.refreshIfEmpty();
      if (ancestor.delegate != ancestorDelegate) {
        throw new ConcurrentModificationException();
      }
    } else if (delegate.isEmpty()) {
      Collection newDelegate = (Collection) owner.map.get(key);
      if (newDelegate != null) {
        this.delegate = newDelegate;
      }
    }
  }

  @Override
  public final int hashCode() {
    refreshIfEmpty();
    return delegate.hashCode();
  }

  final void addToMap() {
    if (ancestor != null) {
      ancestor.addToMap();
    } else {
      owner.map.put(key, delegate);
    }
  }

  /**
   * Refreshing first lets the iterator record the current delegate as the collection it expects.
   */
  @Override
  public final Iterator iterator() {
    refreshIfEmpty();
    return new WrappedIterator(this);
  }

  /**
   * totalSize and the map change only when an element was actually removed.
   */
  @Override
  public final boolean remove(Object o) {
    refreshIfEmpty();
    boolean changed = delegate.remove(o);
    if (changed) {
      owner.totalSize --;
      removeIfEmpty();
    }
    return changed;
  }

  /**
   * newSize - oldSize is zero or negative here, e.g. removing 2 of 5 values lowers totalSize by 2.
   */
  @Override
  public final boolean removeAll(Collection c) {
    if (c.isEmpty()) {
      return false;
    }
    int oldSize = size();
    boolean changed = delegate.removeAll(c);
    if (changed) {
      int newSize = delegate.size();
      owner.totalSize += newSize - oldSize;
      removeIfEmpty();
    }
    return changed;
  }

  /**
   * A null argument fails before any change; unlike removeAll, an empty argument is not skipped
   * and retainAll with it removes every value.
   */
  @Override
  public final boolean retainAll(Collection c) {
    Objects.requireNonNull(c);
    int oldSize = size();
    boolean changed = delegate.retainAll(c);
    if (changed) {
      int newSize = delegate.size();
      owner.totalSize += newSize - oldSize;
      removeIfEmpty();
    }
    return changed;
  }

  /**
   * Refreshing first means a view created while empty reports the size of a collection later
   * stored under its key.
   */
  @Override
  public final int size() {
    refreshIfEmpty();
    return delegate.size();
  }

  @Override
  public final String toString() {
    refreshIfEmpty();
    return delegate.toString();
  }
}
