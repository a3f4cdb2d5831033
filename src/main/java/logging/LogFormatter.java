/*
 * Formats each log record as one line: local date and time to the second, level, the message with
 * parameters filled in, then a line separator.
 */
package logging;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * One line a record: date, level and message.
 */
public class LogFormatter extends Formatter {

    @Override
    public String format(LogRecord record) {
        // A new SimpleDateFormat per call keeps that non-thread-safe class from being shared
        // between threads.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(record.getMillis())) + " " + record.getLevel() + " " + formatMessage(record) + System.lineSeparator();
    }
}
