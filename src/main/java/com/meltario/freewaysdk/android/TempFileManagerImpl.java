/*
 * Tracks each temporary file it creates in the JVM temp directory and deletes them together in
 * clear. clear logs and moves past any file that fails to delete, then forgets all of them.
 */
package com.meltario.freewaysdk.android;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

public class TempFileManagerImpl implements TempFileManager {

    private final File tempDir;

    private final List<TempFile> tempFiles;

    public TempFileManagerImpl() {
        // Creates the system temp directory if it is missing.
        this.tempDir = new File(System.getProperty("java.io.tmpdir"));
        if (!tempDir.exists())
            tempDir.mkdirs();
        tempFiles = new ArrayList<>();
    }

    @Override
    public TempFile createFile(String prefix) throws IOException {
        TempFileImpl tempFile = new TempFileImpl(tempDir);
        tempFiles.add(tempFile);
        return tempFile;
    }

    @Override
    public void clear() {
        for (TempFile file : tempFiles) {
            try {
                // delete can rethrow checked exceptions through sneakyThrow, and catching
                // Exception covers those too; an Error still escapes.
                file.delete();
            } catch (Exception e) {
                HttpServer.LOG.log(Level.WARNING, "could not delete file ", e);
            }
        }
        // Files that failed to delete are dropped from tracking as well, so a later clear does not
        // retry them.
        tempFiles.clear();
    }
}
