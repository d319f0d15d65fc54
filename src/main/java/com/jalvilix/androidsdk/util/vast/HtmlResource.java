/*
 * Resource whose content is inline HTML markup rather than a URL.
 */
package com.jalvilix.androidsdk.util.vast;

public class HtmlResource implements Resource {
    public String content = null;

    protected HtmlResource() {
    }
}
