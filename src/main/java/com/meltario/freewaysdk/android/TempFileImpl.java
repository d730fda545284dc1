/*
 * Creates a temporary file in a given directory and keeps an output stream to it open. delete
 * closes that stream, then removes the file, and throws if removal fails without declaring a
 * checked exception.
 */
package com.meltario.freewaysdk.android;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class TempFileImpl implements TempFile {

    private final File file;

    private final OutputStream stream;

    public TempFileImpl(File f) throws IOException {
        // Names start with "NanoHTTPD-" followed by a generated part. The empty suffix adds no
        // extension, and a null directory means the system default temp directory.
        this.file = File.createTempFile("NanoHTTPD-", "", f);
        // The stream stays open until delete is called.
        this.stream = new FileOutputStream(this.file);
    }

    @Override
    public void delete() {
        try {
            // The stream is closed before deleting, because some platforms refuse to delete a file
            // that is still open.
            HashUtils.closeQuietly(this.stream);
            if (!this.file.delete()) {
                throw new Exception("could not delete temporary file: " + this.file.getAbsolutePath());
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public String getName() {
        return this.file.getAbsolutePath();
    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Through type erasure the cast is never checked at run time, so the original exception,
        // checked or not, is rethrown unchanged; the RuntimeException return type only lets
        // callers write throw.
        throw (T) thrown;
    }
}
