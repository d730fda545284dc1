/*
 * Key names used in event maps and JSON. Callers use toString(), which for an enum is the
 * constant's exact name, so spelling and case form the key itself. This makes timestamp and
 * timeStamp two different keys, and renaming a constant changes the key written or read.
 */
package com.meltario.freewaysdk.android;

public enum EventKey {
    /**
     * ** Event Metadata Strings
     **/
    event,
    timestamp,
    DevKey,
    UserId,
    SponsorId,
    status,
    connectionType,
    timeTaken,
    timeStamp,
    appMetaData,
    deviceMetadata,
    token,
    sponsorshipStatus,
    requestStartTime,
    responseReceivedTime,
    errorMessage,
    statusCode,
    name,
    response,
    methodArguments,
    arguments,
    mcc,
    mnc,
    roaming,
    networkMcc,
    networkMnc,
    osUserId,
    sdkID,
    requestJson,
    responseJson,
    apiName,
    currentEligibilityStatus,
    keepActiveConnections,
    newEligibilityStatus,
    previousEligibilityStatus,
    networkStatus,
    minConnectTime,
    maxConnectTime,
    avgConnectTime,
    type,
    destIP,
    destPort,
    errNo,
    operatorId,
    events,
    sdkVersion,
    osVersion,
    deviceInfo,
    requestPayload,
    campaignToken,
    reqId,
    deviceID,
    dataUsageLimitInBytes,
    durationLimitInSec,
    isInformationReturned,
    elapsedDataUsageInBytes,
    elapsedDurationInSec;
}
