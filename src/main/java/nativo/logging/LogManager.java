/*
 * Wraps the java.util.logging logger with the given name in a Logger.
 */
package nativo.logging;

public class LogManager {

    public static Logger create(String className) {
        return new Logger(java.util.logging.Logger.getLogger(className));
    }

}
