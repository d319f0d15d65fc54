/*
 * Verification data for one vendor, with a script URL and lists of URLs for viewable and not
 * viewable events; both lists start empty.
 */
package com.jalvilix.androidsdk.util.vast;

import java.util.LinkedList;
import java.util.List;

public class Verification {
    public String vendor;
    public String verificationUrl = null;
    public List<String> viewableUrls = null;
    public List<String> notViewableUrls = null;

    protected Verification() {
        this.viewableUrls = new LinkedList<>();
        this.notViewableUrls = new LinkedList<>();
    }
}
