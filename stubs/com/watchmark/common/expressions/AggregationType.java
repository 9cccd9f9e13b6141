package com.watchmark.common.expressions;

/** Stand-in for the dictionary's aggregation type, made from its aggregator code. */
public class AggregationType {

  private final String code;

  private AggregationType(String code) {
    this.code = code;
  }

  public static AggregationType make(String code) {
    return new AggregationType(code);
  }

  /** The aggregation over time. */
  public String time() {
    return code;
  }
}
