/*
 * Singleton Encoder for BatchRecord: the private constructor makes INSTANCE the sole instance
 * created here.
 */
package app.util;

import encoding.Encoder;
import encoding.EncoderContext;

final class BatchEncoder implements Encoder<BatchRecord> {

  static final BatchEncoder INSTANCE = new BatchEncoder();

  private BatchEncoder() {}

  @Override
  public final void encode(Object value, Object context) {
    // Both casts run first, so arguments of the wrong type raise ClassCastException.
    BatchRecord record = (BatchRecord) value;
    EncoderContext encoderContext = (EncoderContext) context;
    // Always fails; nothing is written here.
    throw null;
  }
}
