package com.valvalia.util.mangler;

/** Stand-in for the mangler's persistence failure. */
public class PersistenceException extends Exception {

  public PersistenceException(String message, Throwable cause) {
    super(message, cause);
  }
}
