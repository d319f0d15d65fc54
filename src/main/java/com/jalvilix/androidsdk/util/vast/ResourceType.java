/*
 * Kind of companion resource, as reported by Companion.getResourceType.
 */
package com.jalvilix.androidsdk.util.vast;

public enum ResourceType {
    STATIC, HTML, IFRAME;
}
