package com.valvalia.enterprise.sbh_sk_remover.model;

/**
 * Thrown when a busy hour definition cannot be checked for secondary key fields.
 */
public class SBHSecKeyModelHelperException extends Exception {

  public SBHSecKeyModelHelperException(String message) {
    super(message);
  }

  /**
   * Keeps the cause, so the underlying failure's stack trace is not lost.
   */
  public SBHSecKeyModelHelperException(String message, Throwable cause) {
    super(message, cause);
  }
}
