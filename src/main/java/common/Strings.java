package common;

import java.text.Normalizer;

public final class Strings {

  private Strings() {}

  /**
   * Returns value in Unicode normal form C, so names that look the same also compare equal.
   */
  public static String normalize(String value) {
    return Normalizer.normalize(value, Normalizer.Form.NFC);
  }
}
