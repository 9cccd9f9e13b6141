package com.watchmark.common.expressions;

/** Stand-in for the dictionary's exception. */
public class WmDictionaryException extends Exception {

  public WmDictionaryException(String message) {
    super(message);
  }

  /** A message key and its three arguments. */
  public WmDictionaryException(String key, String arg0, String arg1, String arg2) {
    super(key + " [" + arg0 + ", " + arg1 + ", " + arg2 + "]");
  }
}
