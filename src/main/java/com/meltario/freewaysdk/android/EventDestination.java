/*
 * Three constants naming event destinations: Freeway, CleverTap and All.
 */
package com.meltario.freewaysdk.android;

public enum EventDestination
{
    Freeway, CleverTap, All
}
