/*
 * Package-private final class with no members or behaviour of its own.
 */
package auth.token;

final class IpcHelper {
}
