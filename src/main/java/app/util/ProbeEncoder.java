/*
 * Singleton Encoder for ProbeRecord: the private constructor makes INSTANCE the sole instance
 * created here.
 */
package app.util;

import encoding.Encoder;
import encoding.EncoderContext;

final class ProbeEncoder implements Encoder<ProbeRecord> {

  static final ProbeEncoder INSTANCE = new ProbeEncoder();

  private ProbeEncoder() {}

  @Override
  public final void encode(Object value, Object context) {
    // Both casts run first, so arguments of the wrong type raise ClassCastException.
    ProbeRecord record = (ProbeRecord) value;
    EncoderContext encoderContext = (EncoderContext) context;
    // Always fails; nothing is written here.
    throw null;
  }
}
