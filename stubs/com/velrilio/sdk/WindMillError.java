// Stand-in for the WindMill ad SDK (not served by any registry; ad services are not rebuilt): no network,
// a load error as the SDK reports it.
package com.velrilio.sdk;

public class WindMillError {
  private final int errorCode;
  private final String message;

  public WindMillError(int errorCode, String message) {
    this.errorCode = errorCode;
    this.message = message;
  }

  public String getMessage() {
    return message;
  }

  @Override
  public String toString() {
    return "WindMillError{errorCode=" + errorCode + ", message='" + message + "'}";
  }
}
