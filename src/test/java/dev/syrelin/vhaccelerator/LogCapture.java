package dev.syrelin.vhaccelerator;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;

/** Keeps the formatted message of every log event from {@link #start()} on (start it before the launch to see boot lines). */
public final class LogCapture {
    private static final List<String> LINES = new CopyOnWriteArrayList<>();
    private static boolean started;

    private LogCapture() {
    }

    public static synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        AbstractAppender appender = new AbstractAppender("test-capture", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                LINES.add(event.getMessage().getFormattedMessage());
            }
        };
        appender.start();
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        context.getConfiguration().getRootLogger().addAppender(appender, null, null);
        context.updateLoggers();
    }

    /** The captured lines that contain {@code text}. */
    public static List<String> lines(String text) {
        return LINES.stream().filter(line -> line.contains(text)).toList();
    }
}
