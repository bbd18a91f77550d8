package encoding;

/**
 * Writes one value of type T into the given context.
 */
public interface Encoder<T> {

  void encode(Object value, Object context);
}
