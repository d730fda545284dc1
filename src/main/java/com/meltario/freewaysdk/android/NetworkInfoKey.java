/*
 * Identifies a network and SIM by the operator and SIM MCC/MNC strings plus the roaming flag.
 * Equality and hashing ignore the network state, so two keys read in different states on the same
 * network and SIM are equal.
 */
package com.meltario.freewaysdk.android;

import android.text.TextUtils;

import com.meltario.freewaysdk.android.base.NetworkStateManager.NetworkState;

public class NetworkInfoKey {

    final NetworkState state;
    public final String networkMcc,networkMnc,simMcc,simMnc;
    public final boolean roaming;

    public NetworkInfoKey(NetworkState state, String networkMcc, String networkMnc, String simMcc, String simMnc, boolean roaming){
        this.state = state;
        this.networkMcc = networkMcc;
        this.networkMnc = networkMnc;
        this.simMcc = simMcc;
        this.simMnc = simMnc;
        this.roaming = roaming;
    }

    /*
     * The state is not compared
     */
    @Override
    public boolean equals(Object obj) {
        boolean results = this == obj;
        // TextUtils.equals treats two nulls as equal, so keys with missing codes can still match;
        // a null or a non-NetworkInfoKey argument leaves results false.
        if (this != obj && obj != null && (obj instanceof NetworkInfoKey)) {
            NetworkInfoKey other = (NetworkInfoKey)obj;
            results =
                    roaming == other.roaming &&
                            TextUtils.equals(networkMcc, other.networkMcc) &&
                            TextUtils.equals(networkMnc, other.networkMnc) &&
                            TextUtils.equals(simMcc, other.simMcc) &&
                            TextUtils.equals(simMnc, other.simMnc)
            ;
        }
        return results;
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal keys get equal hashes in
        // HashMap or HashSet; Objects.hash accepts nulls.
        return java.util.Objects.hash(roaming, networkMcc, networkMnc, simMcc, simMnc);
    }
}
