/*
 * Gives each error constant a fixed negative integer, which the constructor stores and getCode
 * returns; codes fall in bands of hundreds, for example -201 through -205.
 */
package app.jalvilix.player;

/**
 * Error Codes
 */
public enum ErrorCode {
    SYVALOR_AUTHN_CHECK_FAILURE(-101),
    SYVALOR_AUTHZ_FAILURE(-102),
    JALVILIX_HOMEZIP_RESTRICTION(-201),
    JALVILIX_GEOZIP_RESTRICTION(-202),
    JALVILIX_MVPD_RESTRICTION(-203),
    JALVILIX_CHANNEL_RESTRICTION(-204),
    JALVILIX_DEVICE_RESTRICTION(-205),
    BACKEND_ERROR(-401),
    DEVELOPER(-301),
    NETWORK_FAILURE(-999),
    GENERIC(-1),
    ;

    private int code;

    ErrorCode(int errorCode) {
        code = errorCode;
    }

    public int getCode() {
        return code;
    }
};
