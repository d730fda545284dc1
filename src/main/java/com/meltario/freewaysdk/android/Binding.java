/*
 * One DI entry recorded by a Module, holding the bound class, its instance and an extra value.
 */
package com.meltario.freewaysdk.android;

class Binding {
    Class type;
    Object instance;
    Object extra;

    Binding() {
    }
}
