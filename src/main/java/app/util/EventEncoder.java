/*
 * Singleton Encoder for EventRecord: the private constructor makes INSTANCE the sole instance
 * created here.
 */
package app.util;

import encoding.Encoder;
import encoding.EncoderContext;

final class EventEncoder implements Encoder<EventRecord> {

  static final EventEncoder INSTANCE = new EventEncoder();

  private EventEncoder() {}

  @Override
  public final void encode(Object value, Object context) {
    // Both casts run first, so arguments of the wrong type raise ClassCastException.
    EventRecord record = (EventRecord) value;
    EncoderContext encoderContext = (EncoderContext) context;
    // Always fails; nothing is written here.
    throw null;
  }
}
