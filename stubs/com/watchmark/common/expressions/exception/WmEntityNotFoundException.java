package com.watchmark.common.expressions.exception;

import com.watchmark.common.expressions.WmDictionaryException;

/** Stand-in for the dictionary's unknown entity exception. */
public class WmEntityNotFoundException extends WmDictionaryException {

  public WmEntityNotFoundException(String message) {
    super(message);
  }
}
