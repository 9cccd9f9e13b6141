package com.watchmark.common.expressions;

import com.watchmark.common.expressions.dictionary.WmProspectDictionary;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/** Stand-in for a dictionary entity, with the fields added to it. */
public class WmEntity {

  private final WmProspectDictionary dictionary;
  private final String name;
  private final String fdnAttr;
  private final String entTable;
  private final Map fields = new HashMap();

  public WmEntity(WmProspectDictionary dictionary, String name, String fdnAttr, String entTable) {
    this.dictionary = dictionary;
    this.name = name;
    this.fdnAttr = fdnAttr;
    this.entTable = entTable;
  }

  public String entityName() {
    return name;
  }

  public String getFdnAttr() {
    return fdnAttr;
  }

  public String getEntTable() {
    return entTable;
  }

  public void addField(WmField field) {
    fields.put(field.fieldName(), field);
  }

  /** A field added under the name, unless direct, else the dictionary's field of that name. */
  WmField resolve(String fieldName, boolean direct) {
    WmField field = direct ? null : (WmField) fields.get(fieldName);
    try {
      return field != null ? field : dictionary.getFieldFromDB(this, fieldName);
    } catch (SQLException | WmDictionaryException e) {
      throw new IllegalStateException("Cannot resolve " + name + "." + fieldName + ": " + e.getMessage(), e);
    }
  }
}
