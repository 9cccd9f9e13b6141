package com.watchmark.common.expressions;

/** Stand-in for a dictionary table. */
public class WmTable {

  private final String name;
  private final boolean timeSeries;
  private final int frequencyId;

  public WmTable(String name, boolean timeSeries, int frequencyId) {
    this.name = name;
    this.timeSeries = timeSeries;
    this.frequencyId = frequencyId;
  }

  public String tableName() {
    return name;
  }

  public boolean isTimeSeries() {
    return timeSeries;
  }
}
