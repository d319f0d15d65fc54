/*
 * Marker type for an ad source; it holds no data.
 */
package com.jalvilix.androidsdk.util.vast;

public class AdSource {
    protected AdSource() {

    }
}
