/*
 * Ad kinds listed as plain constants with no fields or behavior.
 */
package ad.config;

public enum AdType {
    AD_TYPE_VIDEO,
    AD_TYPE_NATIVE,
    AD_TYPE_NONE,
    AD_TYPE_STANDARD_DISPLAY,
    AD_TYPE_STORY,
    AD_TYPE_NOFILL,
}
