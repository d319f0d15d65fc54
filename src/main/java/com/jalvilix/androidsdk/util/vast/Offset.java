/*
 * Validates VAST offset strings, given either as a percentage or as a clock time. The Offset it
 * returns holds no fields, so only the difference between null and non-null tells the caller
 * whether the value was valid.
 */
package com.jalvilix.androidsdk.util.vast;

public class Offset {
    protected Offset() {

    }

    /**
     * A trailing "%" selects percent parsing, and NaN gives null. Any other text is parsed as
     * clock time, and a negative result gives null, including Long.MIN_VALUE from bad optional
     * input.
     */
    private static Offset parseOffset(String offset, boolean required) {
        if (offset.endsWith("%")) {
            double pc = Helpers.parsePercent(offset, required);
            if(!Double.isNaN(pc)) {
                return new Offset();
            } else {
                return null;
            }
        } else {
            long off = Helpers.parseTimeOrMin(offset, required);
            return (off >= 0) ? new Offset() : null;
        }
    }

    /**
     * An optional null gives null without parsing. A required null reaches parseOffset and throws
     * on endsWith.
     */
    public static Offset parse(String offset, boolean required) {
        if(!required) {
            if (offset != null) {
                return parseOffset(offset, required);
            } else {
                return null;
            }
        } else {
            return parseOffset(offset, required);
        }
    }

}
