/*
 * Singleton Encoder for HeaderRecord values; the private constructor makes INSTANCE the sole
 * instance created here.
 */
package app.util;

import encoding.Encoder;
import encoding.EncoderContext;

final class HeaderEncoder implements Encoder<HeaderRecord> {

  static final HeaderEncoder INSTANCE = new HeaderEncoder();

  private HeaderEncoder() {}

  @Override
  public final void encode(Object value, Object context) {
    // Both casts run before anything else, so wrong argument types raise ClassCastException.
    HeaderRecord record = (HeaderRecord) value;
    EncoderContext encoderContext = (EncoderContext) context;
    // Always fails; nothing is written here.
    throw null;
  }
}
