package com.meltario.freewaysdk.android;

public enum Status {
  SPONSORED,  /** In sponsored mode. **/
  ELIGIBLE_FOR_SPONSORSHIP,  /** Eligible for sponsored mode. **/
  INELIGIBLE_WIFI,    /** Connected to wifi. **/
  INELIGIBLE_WWAN, /** Connected to mobile network. **/
  INELIGIBLE_ROAMING, /** Roaming is on. **/
  INELIGIBLE_NO_NETWORK, /** Not connected to any network. **/
  INELIGIBLE_DEVKEY, /** Invalid dev key. **/
  INELIGIBLE_UNKNOWN, /** Ineligible for other reason. **/
  NONSPONSORED, /** In non sponsored mode. **/
  SDK_NOT_INITIALIZED, /** SDK not initialized. **/
  INELIGIBLE_LIMIT_EXPIRED /** Ineligible, limit has been reached. **/
}
