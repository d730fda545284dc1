/*
 * Declares a public class with no fields or methods.
 */
package com.meltario.freewaysdk.android;

public class EmptyHolder {

}
