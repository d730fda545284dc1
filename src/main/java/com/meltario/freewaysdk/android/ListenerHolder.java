package com.meltario.freewaysdk.android;

public class ListenerHolder
{
    protected EventCallback listener;
    protected SdkPreferences store;

    public ListenerHolder(SdkPreferences store)
    {
        this.store = store;
    }

    public void setListener(EventCallback listener)
    {
        this.listener = listener;
    }
}
