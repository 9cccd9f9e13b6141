package com.watchmark.common.expressions;

/** Stand-in for a user defined calculation. */
public class WmUDCField extends WmCalcField {

  public WmUDCField(String name, WmEntity entity, String source, AggregationType aggregationType, int vendor) {
    super(name, entity, source, aggregationType, vendor);
  }
}
