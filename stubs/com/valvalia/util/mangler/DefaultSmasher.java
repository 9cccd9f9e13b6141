package com.valvalia.util.mangler;

/** Stand-in for the mangler's name smasher: turns a name into a column identifier. */
public class DefaultSmasher {

  private static final int MAX_IDENTIFIER_LENGTH = 30;

  public DefaultSmasher(boolean upperCase, boolean keepVowels) {
  }

  public String smash(String name) {
    String column = name.toUpperCase().replaceAll("[^A-Z0-9_]", "_");
    return column.length() > MAX_IDENTIFIER_LENGTH ? column.substring(0, MAX_IDENTIFIER_LENGTH) : column;
  }
}
