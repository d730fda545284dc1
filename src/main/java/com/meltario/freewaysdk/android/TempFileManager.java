/*
 * Creates temporary files and deletes all the files it created in one call.
 */
package com.meltario.freewaysdk.android;

import java.io.IOException;

public interface TempFileManager {

    TempFile createFile(String fileName) throws IOException;

    void clear();
}
