package com.meltario.freewaysdk.android;

/**
 * A factory responsible for creating TempFileManagerImpl instances.
 */
public class TempFileManagerFactory implements Factory<HttpSession> {
    @Override
    public HttpSession create() {
        return createTempFileManager();
    }

    /**
     * Every call gives a new manager with its own file list.
     */
    public HttpSession createTempFileManager() {
        return new TempFileManagerImpl();
    }
}
