/*
 * Status-change callback base whose attribute hook does nothing unless a subclass overrides it.
 */
package com.meltario.freewaysdk.android;

public abstract class StatusChangeWithAttributesCallback implements StatusChangeCallback {
  @Override
  public abstract void onStatusChange(Status status);
  public void onAttributeChange(String attribute){};
}
