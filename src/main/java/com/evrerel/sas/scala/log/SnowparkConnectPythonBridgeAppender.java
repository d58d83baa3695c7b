/*
 * Turns Log4j2 events into plain strings plus a timestamp and passes them to a PyLogSink callback.
 * create fills in a default name and level and builds a threshold filter, so the sink gets only
 * events at or above that level. append flattens each event, using empty strings for nulls and
 * "INFO" for a missing level. Any Throwable is caught and logged at WARN, so it never reaches the
 * logging caller.
 */
package com.evrerel.sas.scala.log;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.filter.ThresholdFilter;
import org.apache.logging.log4j.core.impl.ThrowableProxy;

/**
 * Log4j2 Appender that forwards log events to a {@link PyLogSink} via callback.
 *
 * <p>{@link #append(LogEvent)} MUST NOT throw. Any exception thrown while forwarding is caught,
 * swallowed, and logged at WARN to {@link #LOGGER} (the appender's own internal logger).
 */
public final class SnowparkConnectPythonBridgeAppender extends AbstractAppender {

  public static final String DEFAULT_NAME = "SnowparkConnectPythonBridge";

  private final PyLogSink sink;

  private SnowparkConnectPythonBridgeAppender(String name, Filter filter, PyLogSink sink) {
    // There is no layout because append builds its own fields.
    super(name, filter, /*layout*/ null, /*ignoreExceptions*/ true, Property.EMPTY_ARRAY);
    if (sink == null) {
      throw new IllegalArgumentException("PyLogSink must not be null");
    }
    this.sink = sink;
  }

  public static SnowparkConnectPythonBridgeAppender create(
      String nameOrNull, Level levelOrNull, PyLogSink sink) {
    // A null level falls back to INFO. With INFO, a DEBUG event is denied and a WARN event is
    // accepted.
    Level effectiveLevel = levelOrNull != null ? levelOrNull : Level.INFO;
    Filter threshold = ThresholdFilter.createFilter(
        effectiveLevel, Filter.Result.ACCEPT, Filter.Result.DENY);
    // A null name and an empty name both fall back to DEFAULT_NAME.
    String effectiveName =
        (nameOrNull != null && !nameOrNull.isEmpty()) ? nameOrNull : DEFAULT_NAME;
    return new SnowparkConnectPythonBridgeAppender(effectiveName, threshold, sink);
  }

  @Override
  public void append(LogEvent event) {
    try {
      String level = event.getLevel() == null ? "INFO" : event.getLevel().name();
      String logger = event.getLoggerName() == null ? "" : event.getLoggerName();
      String message =
          event.getMessage() == null ? "" : event.getMessage().getFormattedMessage();
      ThrowableProxy tp = event.getThrownProxy();
      // An event with no throwable yields an empty string, so the sink never receives null here.
      String stackTrace = tp == null ? "" : tp.getExtendedStackTraceAsString();
      long timestamp = event.getTimeMillis();
      String threadName = event.getThreadName() == null ? "" : event.getThreadName();
      sink.accept(level, logger, message, stackTrace, timestamp, threadName);
    } catch (Throwable t) {
      LOGGER.warn(
          "SnowparkConnectPythonBridgeAppender sink threw; dropping event", t);
    }
  }
}
