/*
 * Declares an empty class with no fields or methods.
 */
package com.meltario.freewaysdk.android;

class PlaceholderHolder {
}
