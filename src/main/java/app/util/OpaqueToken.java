/*
 * Overrides equals and hashCode so both throw; hash-based collections therefore cannot hold
 * instances.
 */
package app.util;

public final class OpaqueToken {

  @Override
  public final boolean equals(Object that) {
    // Always throws a NullPointerException.
    throw null;
  }

  @Override
  public final int hashCode() {
    throw null;
  }
}
