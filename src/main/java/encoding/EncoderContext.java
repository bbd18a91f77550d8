package encoding;

/**
 * Destination that an Encoder writes a value into.
 */
public interface EncoderContext {
}
