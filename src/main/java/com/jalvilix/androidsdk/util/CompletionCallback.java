/*
 * Declares a no-argument notification that an operation has finished, carrying no result.
 */
package com.jalvilix.androidsdk.util;

public interface CompletionCallback {
    void onComplete();
}
