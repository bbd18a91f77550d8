/*
 * Holds the settings for one logging call: a policy, a scheme, a sink, header and trailer lists
 * and two Boolean fields, all read once from a ConfigBuilder and kept in final fields. Equality
 * and hashing cover all seven fields, so two options built from identical builder values are
 * equal.
 */
package app.util;

import java.util.Objects;

public final class CallOptions {

  private final LogPolicy policy;

  private final Boolean
    enabled,
    flag;

  private final LogScheme scheme;

  private final LogSink sink;

  private final ImmutableList<HeaderValue> headers;

  private final ImmutableList<TrailerValue> trailers;

  /**
   * Reads the builder's fields by reference: the lists are stored as given, and later setter calls
   * on the builder leave this object unchanged.
   */
  CallOptions(ConfigBuilder builder) {
    this.policy = builder.policy;
    this.enabled = null;
    this.flag = builder.enabled;
    this.scheme = builder.scheme;
    this.sink = builder.sink;
    this.headers = builder.headers;
    this.trailers = builder.trailers;
  }

  public final LogPolicy getPolicy() {
    return policy;
  }

  public final Boolean getFlag() {
    return flag;
  }

  public final LogScheme getScheme() {
    return scheme;
  }

  public final LogSink getSink() {
    return sink;
  }

  public final ImmutableList<HeaderValue> getHeaders() {
    return headers;
  }

  /**
   * Fields compare with Objects.equals, so a null field matches only null; hashCode mixes the same
   * fields, so equal objects always hash alike.
   */
  @Override
  public final boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof CallOptions)) {
      return false;
    }

    var that = (CallOptions) obj;
    return Objects.equals(this.policy, that.policy)
           && Objects.equals(this.enabled, that.enabled)
           && Objects.equals(this.flag, that.flag)
           && Objects.equals(this.scheme, that.scheme)
           && Objects.equals(this.sink, that.sink)
           && Objects.equals(this.headers, that.headers)
           && Objects.equals(this.trailers, that.trailers);
  }

  public final ImmutableList<TrailerValue> getTrailers() {
    return trailers;
  }

  @Override
  public final int hashCode() {
    return Objects.hash(
      policy,
      enabled,
      flag,
      scheme,
      sink,
      headers,
      trailers
    );
  }
}
