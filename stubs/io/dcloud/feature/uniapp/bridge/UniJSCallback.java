package io.dcloud.feature.uniapp.bridge;

/**
 * Stand-in for DCloud's uni-app SDK: a JS function handed to a module. invoke answers once;
 * invokeAndKeepAlive keeps the function for later answers.
 */
public interface UniJSCallback {

    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
