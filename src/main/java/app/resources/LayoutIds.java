/*
 * One int id constant, copied at compile time into each class that reads it.
 */
package app.resources;

@SuppressWarnings("unused")
public final class LayoutIds {

    public static final int layoutMain = 2131230924;
}
