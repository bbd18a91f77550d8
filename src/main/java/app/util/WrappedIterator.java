/*
 * Iterates a WrappedCollection's delegate while watching for the view switching to another
 * collection: it records the delegate at creation, and hasNext and next refresh the owner and
 * throw ConcurrentModificationException if the delegate is no longer that collection. remove
 * forwards to the inner iterator, lowers the multimap's totalSize and drops an emptied key.
 */
package app.util;

import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;

class WrappedIterator implements Iterator {

  final WrappedCollection owner;

  final Iterator iterator;

  final Collection expectedCollection;

  WrappedIterator(WrappedCollection owner) {
    this.owner = owner;
    this.expectedCollection = owner.delegate;
    // List delegates get a list iterator so the WrappedListIterator subclass can cast it to
    // ListIterator.
    this.iterator = expectedCollection instanceof List?
      ((List) expectedCollection).listIterator():
      expectedCollection.iterator();
  }

  WrappedIterator(WrappedCollection owner, Iterator iterator) {
    this.owner = owner;
    this.expectedCollection = owner.delegate;
    this.iterator = iterator;
  }

  final void checkForComodification() {
    owner.refreshIfEmpty();
    if (owner.delegate != expectedCollection) {
      throw new ConcurrentModificationException();
    }
  }

  @Override
  public final boolean hasNext() {
    checkForComodification();
    return iterator.hasNext();
  }

  @Override
  public final Object next() {
    checkForComodification();
    return iterator.next();
  }

  @Override
  public final void remove() {
    iterator.remove();
    owner.owner.totalSize--;
    owner.removeIfEmpty();
  }
}
