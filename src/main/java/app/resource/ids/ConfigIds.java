package app.resource.ids;

/**
 * All possible res/raw resources
 */
public final class ConfigIds {

    /**
     * Packed raw resource id 0x7F100000: package 0x7F, type 0x10, entry 0.
     */
    public static final int basecfgs = 2131755008;
}
