/*
 * Singleton Encoder for TraceRecord: the private constructor makes INSTANCE the sole instance
 * created here.
 */
package app.util;

import encoding.Encoder;
import encoding.EncoderContext;

final class TraceEncoder implements Encoder<TraceRecord> {

  static final TraceEncoder INSTANCE = new TraceEncoder();

  private TraceEncoder() {}

  @Override
  public final void encode(Object value, Object context) {
    // Both casts run first, so arguments of the wrong type raise ClassCastException.
    TraceRecord record = (TraceRecord) value;
    EncoderContext encoderContext = (EncoderContext) context;
    // Always fails; nothing is written here.
    throw null;
  }
}
