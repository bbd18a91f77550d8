/*
 * Singleton Encoder for ProfileRecord values; the private constructor makes INSTANCE the sole
 * instance created here.
 */
package app.util;

import encoding.Encoder;
import encoding.EncoderContext;

final class ProfileEncoder implements Encoder<ProfileRecord> {

  static final ProfileEncoder INSTANCE = new ProfileEncoder();

  private ProfileEncoder() {}

  @Override
  public final void encode(Object value, Object context) {
    // Both casts run before anything else, so wrong argument types raise ClassCastException.
    ProfileRecord record = (ProfileRecord) value;
    EncoderContext encoderContext = (EncoderContext) context;
    // Always fails; nothing is written here.
    throw null;
  }
}
