/*
 * Callback that receives one result value, which may be null; BackgroundFetcher ignores the value
 * it returns.
 */
package com.jalvilix.androidsdk.util;

public interface ResultCallback {
    Object onResult(Object result);
}
