package com.jalvilix.androidsdk.util.vast;

/**
 * Media delivery method parsed from a VAST attribute value.
 */
public enum DeliveryType {
    STREAMING,
    PROGRESSIVE;

    /**
     * Case-insensitive, so "streaming" gives STREAMING. An unknown name throws
     * IllegalArgumentException, and a null value throws when it is required.
     */
    public static DeliveryType parse(String deliveryType, boolean required) {
            if(!required && deliveryType == null) {
                return null;
            } else {
                return DeliveryType.valueOf(deliveryType.toUpperCase());
            }
    }
}
