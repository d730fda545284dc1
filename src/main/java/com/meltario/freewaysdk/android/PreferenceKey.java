/*
 * Lists every stored preference with a default kept as a string. SdkPreferences saves each
 * preference under its enum name and indexes its entries by ordinal. Numeric and boolean defaults
 * are written with String.valueOf, so the typed getters can parse them back.
 */
package com.meltario.freewaysdk.android;

/**
 * Stores settings info
 */
public enum PreferenceKey {
	USER_ID(null),
    GENERATED_USER_ID(null),
	ADD_VIA_HEADER(String.valueOf(false)),
	AUTH_TOKEN(null),
	API_SERVER_ENDPOINT(null),
    ENVIRONMENT_MODE("SANDBOX"),
	DEVELOPER_KEY(null),
	CSP_PROXY_ENDPOINT(null),
	API_ENDPOINT_IP(null),
	PREVIOUS_CSP_PROXY_ENDPOINT_IP(null),
	PREVIOUS_CSP_PROXY_PORT(String.valueOf(443)),
	LAST_DNS(String.valueOf(0)),
	COLLECT_NON_SPONSORED_STATS(String.valueOf(false)),
	OPERATOR_MCC(String.valueOf(-1)),
	OPERATOR_MNC(String.valueOf(-1)),
	SIM_MCC(String.valueOf(-1)),
	SIM_MNC(String.valueOf(-1)),
	PREVIOUS_OPERATOR_ROMAING_STATE(String.valueOf(false)),
	PREVIOUS_VERIFIER(null),
	ATT_PROXY_IP(null),
	SPONSORED_ID(null),
	PREVIOUS_CSP_DOMAIN(null),
	VERIFIER_TIMER(String.valueOf(0)),
	UNIQUE_DEVICE_ID(null),
	OPERATOR_PROXY_ENDPOINTS(null),
	SAVED_USAGE_STATS(null),
	CACHED_NETWORK_AND_OPERATOR_STATE(null),
	TIMER_BASED_EVENTS(null),
	WIFI_BASED_EVENTS(null),
	IMMEDIATE_EVENTS(null),
	START_TIME(String.valueOf(-1)),
    SERVER_TIME(String.valueOf(-1)),
	ELAPSED_TIME(String.valueOf(-1)),
	SPONSORED_SESSION_LIMIT(null),
    CINFO(null),
    USER_DATA(null);

	/**
	 * A null default means the key has no value until it is set; getInt or getLong on such a key
	 * fail to parse.
	 */
	String defaultValue;
	PreferenceKey(String defaultValue) {
		this.defaultValue = defaultValue;
	}
}
