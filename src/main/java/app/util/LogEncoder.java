/*
 * Wraps one LogEvent, renders its record as pretty-printed UTF-8 JSON through Gson, and reports
 * its metadata source. The with methods change the wrapped event itself and return this, so calls
 * chain.
 */
package app.util;

import android.text.TextUtils;
import com.google.gson.GsonBuilder;
import java.io.UnsupportedEncodingException;
import common.Strings;

public final class LogEncoder {

  private final LogEvent event;

  private LogEncoder(LogEvent event) {
    this.event = event;
  }

  public static LogEncoder of(LogEvent event) {
    return new LogEncoder(event);
  }

  /**
   * Tracer.start() runs before each serialization; UTF-8 is a charset every Java platform
   * supports, so the catch is not expected to run.
   */
  public final byte[] toBytes() {
    try {
      Tracer.start();
      var record = event.record();
      return new GsonBuilder().setPrettyPrinting().create()
        .toJson(record).getBytes("utf-8");
    } catch (UnsupportedEncodingException e) {
      throw new UnsupportedOperationException("Failed to covert logging to UTF-8 byte array", e);
    }
  }

  /**
   * Returns "NA" when metadata is absent or its source is null or empty; otherwise the source
   * passed through Strings.normalize.
   */
  public final String describeSource() {
    var meta = event.record().meta();
    return meta == null || TextUtils.isEmpty(meta.source())?
      "NA":
      Strings.normalize(meta.source());
  }

  /**
   * The event is shared, so later toBytes and describeSource calls and every other holder of it
   * see the new metadata.
   */
  public final LogEncoder withMeta(LogMeta meta) {
    event.setMeta(meta);
    return this;
  }


  public final LogEncoder withOptions(LogOptions options) {
    event.setOptions(options);
    return this;
  }
}
