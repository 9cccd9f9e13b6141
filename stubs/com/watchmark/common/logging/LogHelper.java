package com.watchmark.common.logging;

import org.apache.log4j.Logger;

/** Stand-in for the platform's logging helper: the log4j logger of a class. */
public class LogHelper {

  public static Logger getLogger(Class cls) {
    return Logger.getLogger(cls);
  }
}
