package logging;

/**
 * Source that a value is read from each time get() is called.
 */
public interface LogSource {

  Object get();
}
