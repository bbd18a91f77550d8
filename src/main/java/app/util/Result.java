/*
 * Holds a call's CallOptions, Integer status and LogBody, read by reference from a ResultBuilder
 * at construction and returned unchanged by the getters.
 */
package app.util;

public final class Result {

  private final CallOptions request;

  private final Integer status;

  private final LogBody body;

  Result(ResultBuilder builder) {
    this.request = builder.request;
    this.status = builder.status;
    this.body = builder.body;
  }

  public final CallOptions getRequest() {
    return request;
  }

  public final Integer getStatus() {
    return status;
  }

  public final LogBody getBody() {
    return body;
  }
}
