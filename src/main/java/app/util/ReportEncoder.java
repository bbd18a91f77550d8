/*
 * Singleton Encoder for ReportRecord values; the private constructor makes INSTANCE the sole
 * instance created here.
 */
package app.util;

import encoding.Encoder;
import encoding.EncoderContext;

final class ReportEncoder implements Encoder<ReportRecord> {

  static final ReportEncoder INSTANCE = new ReportEncoder();

  private ReportEncoder() {}

  @Override
  public final void encode(Object value, Object context) {
    // Both casts run before anything else, so wrong argument types raise ClassCastException.
    ReportRecord record = (ReportRecord) value;
    EncoderContext encoderContext = (EncoderContext) context;
    // Always fails; nothing is written here.
    throw null;
  }
}
