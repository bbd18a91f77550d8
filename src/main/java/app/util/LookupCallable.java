package app.util;

import java.util.concurrent.Callable;
import com.google.android.gms.common.internal.LibraryVersion;

/**
 * Defers the library version lookup by name until call() runs.
 */
final class LookupCallable implements Callable {

  private final String name;

  LookupCallable(String name) {
    this.name = name;
  }

  @Override
  public final Object call() {
    return LibraryVersion.getInstance().getVersion(name);
  }
}
