/*
 * Declares a public final class with no members of its own, so it carries no state.
 */
package app.util;

public final class UnusedHolder {

}
