/*
 * Shared integer constants: two default action-type codes, a user-engagement delay in
 * milliseconds, a no-filter value of zero, and delays of one, two and ten seconds.
 */
package ad.config;

public class AdConfig {

    public static final Integer DEFAULT_TIME_ON_CONTENT_ACTION_TYPE = 34;
    public static final Integer DEFAULT_USER_ENGAGEMENT_ACTION_TYPE = 38;

    public static final Integer DEFAULT_USER_ENGAGEMENT_TIME_DELAY_MS = 20;

    public static final Integer NO_FILTER = 0;

    /**
     * The three delays rise in steps, from 1000 through 2000 to 10000 milliseconds.
     */
    public static final Integer SHORT_DELAY_MS = 1000;
    public static final Integer MEDIUM_DELAY_MS = 2000;
    public static final Integer LONG_DELAY_MS = 10000;


}
