package com.valvalia.enterprise.sbh.util;

/** Stand-in for the server's model exception. */
public class SBHModelException extends Exception {

  public SBHModelException(String message) {
    super(message);
  }

  public SBHModelException(String message, Throwable cause) {
    super(message, cause);
  }
}
