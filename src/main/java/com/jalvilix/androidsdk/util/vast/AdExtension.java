/*
 * Marker type for an ad extension; it holds no data.
 */
package com.jalvilix.androidsdk.util.vast;

public class AdExtension {
    protected AdExtension() {

    }
}
