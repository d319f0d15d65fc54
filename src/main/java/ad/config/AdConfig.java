package ad.config;

public class AdConfig {

    public static final Integer HEADER_HEIGHT = 34;
    public static final Integer FOOTER_HEIGHT = 38;

    public static final Integer ICON_SIZE = 20;

    public static final Integer NO_FILTER = 0;

    /**
     * Delays are in milliseconds; LONG_DELAY_MS of 10000 is ten seconds.
     */
    public static final Integer SHORT_DELAY_MS = 1000;
    public static final Integer MEDIUM_DELAY_MS = 2000;
    public static final Integer LONG_DELAY_MS = 10000;


}
