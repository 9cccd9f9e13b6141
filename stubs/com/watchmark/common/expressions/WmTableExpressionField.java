package com.watchmark.common.expressions;

import java.util.ArrayList;

/** Stand-in for a column computed on a table; its table counts like a stored field's. */
public class WmTableExpressionField extends WmStoredField {

  public WmTableExpressionField(String name, WmEntity entity, AggregationType aggregationType,
                                WmTable table, String column) {
    super(name, entity, aggregationType, table, column, new ArrayList());
  }
}
