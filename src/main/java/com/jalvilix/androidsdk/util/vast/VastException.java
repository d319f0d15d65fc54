/*
 * Checked exception for VAST content that cannot be used, such as a missing required string.
 */
package com.jalvilix.androidsdk.util.vast;

public class VastException extends Exception {

    /**
     * Keeps its own copy of the message so that getMessage and toString can return it.
     */
    private String message = null;

    public VastException(String msg) {
        super(msg);
        this.message = msg;
    }

    @Override
    public String getMessage() {
        return this.message;
    }

    /**
     * Returns the bare message without the class name that Throwable.toString would add.
     */
    @Override
    public String toString() {
        return this.message;
    }
}
