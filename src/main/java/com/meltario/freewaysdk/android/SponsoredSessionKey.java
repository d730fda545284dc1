/*
 * Constants whose name() values serve as keys when campaign settings are read from cInfo.
 */
package com.meltario.freewaysdk.android;

enum SponsoredSessionKey {
    cid,
    dlimit,
    tlimit,
    recur,
    recurType,
    recurPeriod,
    maxRecur
}
