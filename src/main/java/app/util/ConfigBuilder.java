/*
 * Collects logging call settings through chained setters, each storing its argument and returning
 * this builder; unset fields stay null. The fields are package-private so the CallOptions
 * constructor can read them directly.
 */
package app.util;

public final class ConfigBuilder {

  LogPolicy policy;

  Boolean enabled;

  LogScheme scheme;

  LogSink sink;

  ImmutableList<HeaderValue> headers;

  ImmutableList<TrailerValue> trailers;

  public final ConfigBuilder setPolicy(LogPolicy policy) {
    this.policy = policy;
    return this;
  }

  public final ConfigBuilder setEnabled(Boolean enabled) {
    this.enabled = enabled;
    return this;
  }

  public final ConfigBuilder setScheme(LogScheme scheme) {
    this.scheme = scheme;
    return this;
  }

  public final ConfigBuilder setSink(LogSink sink) {
    this.sink = sink;
    return this;
  }

  public final ConfigBuilder setHeaders(ImmutableList<HeaderValue> headers) {
    this.headers = headers;
    return this;
  }

  public final ConfigBuilder setTrailers(ImmutableList<TrailerValue> trailers) {
    this.trailers = trailers;
    return this;
  }

  /**
   * Can be called repeatedly; each result keeps the values present at that call.
   */
  public final CallOptions build() {
    return new CallOptions(this);
  }
}
