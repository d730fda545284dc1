/*
 * Constants whose name() values serve as keys in the session's userData JSON.
 */
package com.meltario.freewaysdk.android;

enum SponsoredSessionField {
    cid,
    dl,
    tl,
    r,
    rt,
    rp,
    mr,
    rc,
    it,
    lt,
    st,
    euib,
    edis,
    tu,
    rpim
}
