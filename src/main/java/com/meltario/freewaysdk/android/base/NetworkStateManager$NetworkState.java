package com.meltario.freewaysdk.android.base;

import android.net.ConnectivityManager;

import com.meltario.freewaysdk.android.NetworkInfoKey;
import com.meltario.freewaysdk.android.Logger;
import com.meltario.freewaysdk.android.AppContext;
import com.meltario.freewaysdk.android.utils.Utils;

public class NetworkStateManager$NetworkState {
	final int networkType;
	final NetworkStateManager$NETWORK_STATES networkState;
	final NetworkInfoKey operatorInfo;
	final boolean roaming;
	final NetworkStateManager manager;

	public NetworkStateManager$NetworkState(NetworkStateManager manager, NetworkStateManager$NETWORK_STATES ns, int networkType) {
		this.manager = manager;
		this.networkState = ns;
		this.networkType = networkType;
		this.roaming = ns.isRoaming();
		NetworkInfoKey opInfo = null;
		if (this.networkType == ConnectivityManager.TYPE_MOBILE) {
			String[] mccMnc =  Utils.getNetworkMccMnc(AppContext.getAppContext());
			String[] countryCodeAndIso = Utils.getSimMccMnc(AppContext.getAppContext());
			if (mccMnc != null && mccMnc.length > 0 && countryCodeAndIso != null && countryCodeAndIso.length > 0) {
				opInfo = new NetworkInfoKey(this, mccMnc[0],
						mccMnc[1], countryCodeAndIso[0], countryCodeAndIso[1], ns.isRoaming());
			}
			else {
				Logger.error(NetworkStateManager.getLogTag(),"");
			}
		}

		this.operatorInfo = opInfo;
	}

	public NetworkStateManager$NETWORK_STATES getNetworkState() {
		return networkState;
	}
	public int getNetworkType() {
		return networkType;
	}

	public NetworkInfoKey getOperatorInfo() {
		return operatorInfo;
	}
	public boolean isRoaming() {
		return roaming;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if ((o == null) || !(o instanceof NetworkStateManager$NetworkState)) return false;

		NetworkStateManager$NetworkState b = (NetworkStateManager$NetworkState) o;

		final boolean equalsTypes = networkType == b.networkType
				&& networkState == b.networkState && roaming == b.roaming;

		boolean infoFlag;

		if (operatorInfo != null)
			infoFlag = operatorInfo.equals(b.operatorInfo);
		else
			infoFlag = b.operatorInfo == null;

		return equalsTypes && infoFlag;
	}
}
