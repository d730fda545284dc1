/*
 * Holds an SdkPreferences store fixed at construction and an UploadFailureListener that can be set
 * or replaced later; both are protected for subclasses.
 */
package com.meltario.freewaysdk.android;

public class ListenerHolder
{
    protected UploadFailureListener listener;
    protected SdkPreferences store;

    public ListenerHolder(SdkPreferences store)
    {
        this.store = store;
    }

    public void setListener(UploadFailureListener listener)
    {
        this.listener = listener;
    }
}
