/*
 * Singleton Encoder for ConfigRecord values; the private constructor makes INSTANCE the sole
 * instance created here.
 */
package app.util;

import encoding.Encoder;
import encoding.EncoderContext;

final class ConfigEncoder implements Encoder<ConfigRecord> {

  static final ConfigEncoder INSTANCE = new ConfigEncoder();

  private ConfigEncoder() {}

  @Override
  public final void encode(Object value, Object context) {
    // Both casts run before anything else, so wrong argument types raise ClassCastException.
    ConfigRecord record = (ConfigRecord) value;
    EncoderContext encoderContext = (EncoderContext) context;
    // Always fails; nothing is written here.
    throw null;
  }
}
