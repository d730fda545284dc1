/*
 * Temporary file that reports its absolute path and can delete itself.
 */
package com.meltario.freewaysdk.android;

public interface TempFile {

    void delete();

    String getName();
}
