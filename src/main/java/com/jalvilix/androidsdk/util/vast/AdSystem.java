/*
 * Holds the name of the ad system, which is null until it is set.
 */
package com.jalvilix.androidsdk.util.vast;

public class AdSystem {
    public String name = null;

    protected AdSystem() {

    }
}
