/*
 * Each create call returns a new TempFileManagerImpl through createTempFileManager, which a
 * subclass can override to supply another TempFileManager.
 */
package com.meltario.freewaysdk.android;

/**
 * A factory responsible for creating TempFileManagerImpl instances.
 */
public class TempFileManagerFactory implements Factory<TempFileManager> {
    @Override
    public TempFileManager create() {
        return createTempFileManager();
    }

    public TempFileManager createTempFileManager() {
        return new TempFileManagerImpl();
    }
}
