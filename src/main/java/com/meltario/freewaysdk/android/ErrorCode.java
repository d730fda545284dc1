package com.meltario.freewaysdk.android;

public enum ErrorCode {
  NONE,              /** No error por aqui.**/
  DEVICE_OFFLINE, /** Device does not appear to be online.*/
  SERVER_UNAVAILABLE, /** Unable to contact server.*/
  DEVKEY_INVALID,      /** Supplied developer key is invalid.*/
  INELIGIBLE,         /** Device is not eligible for this carrier.*/
  INVALID_STATE,       /** API method called in the incorrect state.*/
  UNKNOWN,            /** Indeterminate error state.*/

  INVALID_ARGUMENT, /** If in valid arguments are passed to API call **/
  UNSUPPORTED_OS_VERSION, /** Unsupported os version type **/
  UNSUPPORTED_DEVICE, /** Unsupported device type **/
}
