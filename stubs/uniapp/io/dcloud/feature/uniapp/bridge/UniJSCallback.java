/*
 * Stand-in for the uni-app runtime (served by no registry): the JS callback handed to a module
 * method. invoke ends the callback, invokeAndKeepAlive keeps it for more events.
 */
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {

    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
