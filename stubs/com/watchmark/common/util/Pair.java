package com.watchmark.common.util;

import java.util.Objects;

/** Stand-in for the platform's pair: a map key equal by both parts. */
public class Pair {

  private final Object first;
  private final Object second;

  public Pair(Object first, Object second) {
    this.first = first;
    this.second = second;
  }

  public boolean equals(Object o) {
    return o instanceof Pair && Objects.equals(first, ((Pair) o).first)
        && Objects.equals(second, ((Pair) o).second);
  }

  public int hashCode() {
    return Objects.hash(first, second);
  }
}
