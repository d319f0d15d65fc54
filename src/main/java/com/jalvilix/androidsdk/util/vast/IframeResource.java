/*
 * Resource that is loaded from a URL inside an iframe.
 */
package com.jalvilix.androidsdk.util.vast;

public class IframeResource implements Resource {
    public String url = null;

    protected IframeResource() {

    }
}
