/*
 * Base delegate that keeps both initialization hooks abstract and makes attribute changes a no-op
 * by default.
 */
package com.meltario.freewaysdk.android;

import java.util.concurrent.Future;

public abstract class DelegateWithAttributes implements Delegate {

  @Override
  public abstract void beforeInitialization(Future Future);

  @Override
  public abstract void afterInitialization(ErrorCode errorCode);

  public void onAttributeChange(String attribute){};
}
