/*
 * One int id constant, copied at compile time into each class that reads it.
 */
package app.resources;

@SuppressWarnings("unused")
public final class ViewIds {

    public static final int viewMain = 2131361794;
}
