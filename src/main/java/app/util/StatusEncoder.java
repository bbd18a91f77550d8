/*
 * Singleton Encoder for StatusRecord values; the private constructor makes INSTANCE the sole
 * instance created here.
 */
package app.util;

import encoding.Encoder;
import encoding.EncoderContext;

final class StatusEncoder implements Encoder<StatusRecord> {

  static final StatusEncoder INSTANCE = new StatusEncoder();

  private StatusEncoder() {}

  @Override
  public final void encode(Object value, Object context) {
    // Both casts run before anything else, so wrong argument types raise ClassCastException.
    StatusRecord record = (StatusRecord) value;
    EncoderContext encoderContext = (EncoderContext) context;
    // Always fails; nothing is written here.
    throw null;
  }
}
