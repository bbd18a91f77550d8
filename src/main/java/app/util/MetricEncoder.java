/*
 * Singleton Encoder for MetricRecord values; the private constructor makes INSTANCE the sole
 * instance created here.
 */
package app.util;

import encoding.Encoder;
import encoding.EncoderContext;

final class MetricEncoder implements Encoder<MetricRecord> {

  static final MetricEncoder INSTANCE = new MetricEncoder();

  private MetricEncoder() {}

  @Override
  public final void encode(Object value, Object context) {
    // Both casts run before anything else, so wrong argument types raise ClassCastException.
    MetricRecord record = (MetricRecord) value;
    EncoderContext encoderContext = (EncoderContext) context;
    // Always fails; nothing is written here.
    throw null;
  }
}
