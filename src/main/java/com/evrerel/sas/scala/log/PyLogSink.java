package com.evrerel.sas.scala.log;

/**
 * Sink interface for {@link SnowparkConnectPythonBridgeAppender}.
 *
 * <p>Implementations should not throw. The appender catches any error and writes a single WARN
 * line to its own internal logger.
 */
public interface PyLogSink {

  /**
   * Accept a single log event. {@code timestampMillis} is epoch milliseconds.
   */
  void accept(
      String level,
      String logger,
      String message,
      String stackTrace,
      long timestampMillis,
      String threadName);
}
