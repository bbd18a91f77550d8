package app.util;

import java.util.concurrent.Callable;
import common.Serializers;

/**
 * Defers the serializer lookup by name until call() runs.
 */
final class LookupCallable implements Callable {

  private final String name;

  LookupCallable(String name) {
    this.name = name;
  }

  @Override
  public final Object call() {
    return Serializers.get().lookup(name);
  }
}
