/*
 * Marker interface shared by the static, iframe and HTML companion resources.
 */
package com.jalvilix.androidsdk.util.vast;

public interface Resource {

}
