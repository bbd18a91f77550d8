/*
 * Adapts a LogSource to Callable: each call() returns delegate.get(), so the source is read when
 * the callable runs, not when of creates it.
 */
package app.util;

import java.util.concurrent.Callable;
import logging.LogSource;

final class ResultCallable implements Callable {

  private final LogSource delegate;

  private ResultCallable(LogSource delegate) {
    this.delegate = delegate;
  }

  static Callable of(LogSource delegate) {
    return new ResultCallable(delegate);
  }

  @Override
  public final Object call() {
    return delegate.get();
  }
}
