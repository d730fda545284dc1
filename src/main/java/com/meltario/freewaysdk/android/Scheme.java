package com.meltario.freewaysdk.android;

enum Scheme {

    HTTPS
}
