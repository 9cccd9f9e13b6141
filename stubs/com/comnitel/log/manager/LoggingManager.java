package com.comnitel.log.manager;

import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;

/**
 * Stand-in for the platform's logging manager: one shared log4j appender that writes each event of
 * INFO and above to the console.
 */
public class LoggingManager {

  private static final LoggingManager INSTANCE = new LoggingManager();

  private final ConsoleAppender appender = new ConsoleAppender(new PatternLayout("%-5p %c{1} - %m%n"));

  private LoggingManager() {
    appender.setThreshold(Level.INFO);
  }

  public static LoggingManager getLoggingManager() {
    return INSTANCE;
  }

  public Appender getLog4JAppender() {
    return appender;
  }
}
