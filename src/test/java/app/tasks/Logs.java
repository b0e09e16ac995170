/*
 * Lets tests read what a logger writes: of attaches a handler that stores each record's message in
 * a thread-safe list and returns that list, which keeps filling as the code logs.
 */
package app.tasks;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/** Collects the messages that a logger writes, instead of printing them. */
final class Logs {
    /** Holds the loggers, which LogManager keeps only weakly, so that their handlers stay. */
    private static final List<Logger> KEPT = new CopyOnWriteArrayList<>();

    static List<String> of(String logger) {
        List<String> lines = new CopyOnWriteArrayList<>();
        Logger target = Logger.getLogger(logger);
        KEPT.add(target);
        // Without this, records would also reach the root handlers and print to the console.
        target.setUseParentHandlers(false);
        target.addHandler(new Handler() {
            // getMessage keeps the raw message text, unformatted.
            @Override public void publish(LogRecord record) { lines.add(record.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        });
        return lines;
    }
}
