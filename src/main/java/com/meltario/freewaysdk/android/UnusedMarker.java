/*
 * Empty package-private class with no members or behavior.
 */
package com.meltario.freewaysdk.android;

class UnusedMarker {
}
