/*
 * Two int id constants with consecutive values, copied at compile time into their readers.
 */
package app.resources;

@SuppressWarnings("unused")
public final class StringIds {

    public static final int stringOne = 2131755084;

    public static final int stringTwo = 2131755085;
}
