/*
 * Starts a log message in a StringBuilder through StringFormatter, then appends an exception's
 * message and logs the whole text at error level.
 */
package app.logging;

import app.text.StringFormatter;

import org.slf4j.Logger;

public class LogHelper {

    public static StringBuilder newLogBuilder(String message) {
        return StringFormatter.newBuilderWith(message);

    }

    public static void logError(final Exception error, final StringBuilder logBuilder, final Logger log) {
        logBuilder.append(error.getMessage());
        log.error(logBuilder.toString());

    }
}
