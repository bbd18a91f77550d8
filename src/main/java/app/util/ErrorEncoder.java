/*
 * Singleton Encoder for OpaqueKey values: the private constructor makes INSTANCE the sole instance
 * created here.
 */
package app.util;

import encoding.Encoder;
import encoding.EncoderContext;

final class ErrorEncoder implements Encoder<OpaqueKey> {

  static final ErrorEncoder INSTANCE = new ErrorEncoder();

  private ErrorEncoder() {}

  @Override
  public final void encode(Object value, Object context) {
    // Both casts run first, so arguments of the wrong type raise ClassCastException.
    OpaqueKey record = (OpaqueKey) value;
    EncoderContext encoderContext = (EncoderContext) context;
    // Always fails; nothing is written here.
    throw null;
  }
}
