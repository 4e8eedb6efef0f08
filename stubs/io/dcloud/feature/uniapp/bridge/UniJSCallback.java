// Stand-in for the uni-app runtime (not served by any registry): the page's JS callback. invoke
// answers once and ends it; invokeAndKeepAlive answers and keeps it for later answers.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
