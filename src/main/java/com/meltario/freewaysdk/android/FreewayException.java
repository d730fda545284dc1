/*
 * Unchecked exception that carries a FreewayExceptionType descriptor alongside the usual message
 * and cause.
 */
package com.meltario.freewaysdk.android;

public class FreewayException extends RuntimeException {

  protected FreewayExceptionType descriptor;

  public FreewayException(FreewayExceptionType descriptor, String message,
      Throwable throwable) {
    super(message, throwable);
    this.descriptor = descriptor;
  }
}
