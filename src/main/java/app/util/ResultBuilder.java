package app.util;

/**
 * Values that a Result copies at construction.
 */
public final class ResultBuilder {

  CallOptions request;

  Integer status;

  LogBody body;
}
