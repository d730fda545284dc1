package com.meltario.freewaysdk.android;

import android.text.TextUtils;

import com.meltario.freewaysdk.android.base.NetworkStateManager.NetworkState;

/**
 * Network identity values used to compare network snapshots.
 */
public class NetworkInfoKey {

    final NetworkState state;
    public final String name,type,value,detail;
    public final boolean eligible;

    public NetworkInfoKey(NetworkState state, String name, String type, String value, String detail, boolean eligible){
        this.state = state;
        this.name = name;
        this.type = type;
        this.value = value;
        this.detail = detail;
        this.eligible = eligible;
    }

    /*
     * The state is not compared
     */
    @Override
    public boolean equals(Object obj) {
        boolean results = this == obj;
        // The instanceof check already rejects null, so comparing with null returns false.
        if (this != obj && obj != null && (obj instanceof NetworkInfoKey)) {
            NetworkInfoKey other = (NetworkInfoKey)obj;
            results =
                    eligible == other.eligible &&
                            TextUtils.equals(name, other.name) &&
                            TextUtils.equals(type, other.type) &&
                            TextUtils.equals(value, other.value) &&
                            TextUtils.equals(detail, other.detail)
            ;
        }
        return results;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(eligible, name, type, value, detail);
    }
}
