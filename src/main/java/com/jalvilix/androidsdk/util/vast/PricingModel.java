package com.jalvilix.androidsdk.util.vast;

/**
 * Pricing model parsed from a VAST attribute value.
 */
public enum PricingModel {
    CPC, CPM, CPE, CPV;

    /**
     * Case-insensitive, so "cpm" gives CPM. An unknown name throws IllegalArgumentException.
     */
    public static PricingModel parse(String model, boolean required) {
        if (!required && model == null)
            return null;
        else
            return PricingModel.valueOf(model.toUpperCase());
    }
}
