package com.meltario.freewaysdk.android;

public class FreewayException extends RuntimeException {

  protected ErrorCode2 descriptor;

  public FreewayException(ErrorCode2 descriptor, String message,
      Throwable throwable) {
    super(message, throwable);
    this.descriptor = descriptor;
  }
}
