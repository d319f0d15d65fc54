/*
 * Resource that is given as a URL to a static asset.
 */
package com.jalvilix.androidsdk.util.vast;

public class StaticResource implements Resource {
    public String url = null;

    protected StaticResource() {
    }
}
