package com.watchmark.common.expressions;

import java.util.Collection;

/** Stand-in for a field stored in a table column, loaded from the file types it names. */
public class WmStoredField extends WmField {

  private final WmTable table;
  private final String column;
  private final Collection fileTypes;
  private int fieldId;

  public WmStoredField(String name, WmEntity entity, AggregationType aggregationType, WmTable table,
                       String column, Collection fileTypes) {
    super(name, entity, aggregationType);
    this.table = table;
    this.column = column;
    this.fileTypes = fileTypes;
  }

  public WmTable getTable() {
    return table;
  }

  public String tableColumn() {
    return column;
  }

  /** The collection given at construction, so that it can be added to. */
  public Collection getFileTypes() {
    return fileTypes;
  }

  public void setFieldId(int fieldId) {
    this.fieldId = fieldId;
  }
}
