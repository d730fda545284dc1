package com.meltario.freewaysdk.android;

enum Scheme2 {
    HTTP,
    HTTPS
}
