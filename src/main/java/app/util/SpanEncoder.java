/*
 * Singleton Encoder for SpanRecord: the private constructor makes INSTANCE the sole instance
 * created here.
 */
package app.util;

import encoding.Encoder;
import encoding.EncoderContext;

final class SpanEncoder implements Encoder<SpanRecord> {

  static final SpanEncoder INSTANCE = new SpanEncoder();

  private SpanEncoder() {}

  @Override
  public final void encode(Object value, Object context) {
    // Both casts run first, so arguments of the wrong type raise ClassCastException.
    SpanRecord record = (SpanRecord) value;
    EncoderContext encoderContext = (EncoderContext) context;
    // Always fails; nothing is written here.
    throw null;
  }
}
