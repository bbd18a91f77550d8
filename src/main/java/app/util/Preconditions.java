package app.util;

/**
 * Index checks that throw IndexOutOfBoundsException with a message naming the bad value.
 */
final class Preconditions {

  private Preconditions() {}

  /**
   * Checks that index names an element, 0 to size - 1.
   */
  static int checkIndex(int index, int size, String desc) {
    if (index < 0 || index >= size) {
      throw new IndexOutOfBoundsException(desc + " (" + index + ") must be in 0.." + (size - 1));
    }
    return index;
  }

  /**
   * Checks that index names a position between elements, 0 to size.
   */
  static int checkPosition(int index, int size, String desc) {
    if (index < 0 || index > size) {
      throw new IndexOutOfBoundsException(desc + " (" + index + ") must be in 0.." + size);
    }
    return index;
  }

  /**
   * Checks that from..to is a range of positions with from <= to.
   */
  static void checkRange(int from, int to, int size) {
    if (from < 0 || to < from || to > size) {
      throw new IndexOutOfBoundsException(
        "range " + from + ".." + to + " is not within 0.." + size);
    }
  }
}
