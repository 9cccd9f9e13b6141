package com.watchmark.common.expressions;

/** Stand-in for a dictionary field: a named field of an entity. */
public class WmField {

  private final String name;
  final WmEntity entity;
  private final AggregationType aggregationType;
  private String dataType;

  public WmField(String name, WmEntity entity, AggregationType aggregationType) {
    this.name = name;
    this.entity = entity;
    this.aggregationType = aggregationType;
  }

  public String fieldName() {
    return name;
  }

  public AggregationType aggregationType() {
    return aggregationType;
  }

  public String getDataType() {
    return dataType;
  }

  public void setDataType(String dataType) {
    this.dataType = dataType;
  }
}
