package app.ads.sdk.exception;

/**
 * An error raised inside the SDK while serving an ad call; the API reports it instead of passing
 * it to the app.
 */
public class AdException extends RuntimeException {
}
