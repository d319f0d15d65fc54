/*
 * Declares twelve plain enum constants with no fields, constructor or methods, so each is told
 * apart only by its name and ordinal.
 */
package app.jalvilix.player;

public enum AdobeErrorCode {
    AUTHZ_ADOBE_AUTHN,
    AUTHZ_ADOBE_AUTHZ,
    AUTHZ_BACKEND_FAILURE,
    AUTHZ_TVE_HOME_ZIP,
    AUTHZ_TVE_GEO_ZIP,
    AUTHZ_DEVICE_RESTRICTION,
    ADOBE_INIT_FAILED,
    ADOBE,

    ADB_AUTHN_ERROR,
    ADB_AUTHZ_ERROR,
    ADB_PARENT_ERROR,
    AUTHZ_NETWORK,
}
