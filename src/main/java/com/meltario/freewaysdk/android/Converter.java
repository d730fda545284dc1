/*
 * Maps one input to one output, for example a client session to a response.
 */
package com.meltario.freewaysdk.android;

public interface Converter<I, O> {
    O route(I input);
}
