/*
 * Six exception kinds, from initialisation and parse failures to SSL and keystore certificate
 * errors.
 */
package com.meltario.freewaysdk.android;

public enum FreewayExceptionType
{
    JUICE_INITIALIZATION_ERROR, JUICE_INSTANTIATION_ERROR,
    PARSE_FAILED, UNKNOWN,
    SSL_EXCEPTION, KEYSTORE_CERT_EXCEPTION
}
