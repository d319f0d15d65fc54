package app.errors;

/**
 * A download that cannot be used, such as an image larger than its view needs.
 */
public class DownloadException extends Exception {

    public DownloadException(String message) {
        super(message);
    }
}
