package com.meltario.freewaysdk.android;

public enum ResultStatus {

    /*Api will be retried*/
    RETRY,

    PROGRESS,

    SUCCESS,

    /*Failed */
    FAIL,

    CANCEL,

    ERROR
}
