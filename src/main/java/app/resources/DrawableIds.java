/*
 * Four int id constants; as compile-time constants, their values are copied into each class that
 * reads them.
 */
package app.resources;

@SuppressWarnings("unused")
public final class DrawableIds {

    public static final int iconOne = 2130837505;

    public static final int iconTwo = 2130837506;

    public static final int iconThree = 2130837518;

    public static final int iconFour = 2130837519;
}
