/*
 * Usage categories, each holding the key string returned by getUsageName, for example
 * "sponsoredUsage" for SPONSORED.
 */
package com.meltario.freewaysdk.android;

/**
 * Enum for usages type.
 */
enum UsageType {
    SPONSORED("sponsoredUsage"),
    DIRECT_SPONSORED("directSponsoredUsage"),
    NON_SPONSORED("nonSponsoredUsage");

    private String usageName;

    UsageType(String name) {
        usageName = name;
    }

    public String getUsageName() {
        return usageName;
    }
}
