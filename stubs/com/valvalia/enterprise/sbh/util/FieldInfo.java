package com.valvalia.enterprise.sbh.util;

import com.watchmark.common.expressions.WmEntity;

import java.util.ArrayList;

/**
 * Stand-in for the server's field description: what FieldHelper resolves of a busy hour field.
 */
public class FieldInfo {

  private String fieldName;
  private WmEntity entity;
  private WmEntity focalEntity;
  private boolean peg;
  private boolean rollup;
  private boolean udc;
  private String tableJoinKey;
  private String aggregation;
  private String dataType;
  private char vendorType;
  private int vendorId;
  private int fieldID;
  private ArrayList trafficTables;
  private String tableName;
  private String columnName;
  private String uuid;

  public String getFieldName() { return fieldName; }
  public void setFieldName(String fieldName) { this.fieldName = fieldName; }
  public WmEntity getEntity() { return entity; }
  public void setEntity(WmEntity entity) { this.entity = entity; }
  public void setFocalEntity(WmEntity focalEntity) { this.focalEntity = focalEntity; }
  public boolean isPeg() { return peg; }
  public void setPeg(boolean peg) { this.peg = peg; }
  public boolean isRollup() { return rollup; }
  public void setRollup(boolean rollup) { this.rollup = rollup; }
  public void setUDC(boolean udc) { this.udc = udc; }
  public void setTableJoinKey(String tableJoinKey) { this.tableJoinKey = tableJoinKey; }
  public void setAggregation(String aggregation) { this.aggregation = aggregation; }
  public void setDataType(String dataType) { this.dataType = dataType; }
  public void setVendorType(char vendorType) { this.vendorType = vendorType; }
  public void setVendorId(int vendorId) { this.vendorId = vendorId; }
  public int getFieldID() { return fieldID; }
  public void setFieldID(int fieldID) { this.fieldID = fieldID; }
  public ArrayList getTrafficTables() { return trafficTables; }
  public void setTrafficTables(ArrayList trafficTables) { this.trafficTables = trafficTables; }
  public void setTableName(String tableName) { this.tableName = tableName; }
  public void setColumnName(String columnName) { this.columnName = columnName; }
  public void setUuid(String uuid) { this.uuid = uuid; }

  public String prettyPrint() {
    return "field " + fieldName + " of entity " + (entity == null ? null : entity.entityName())
        + " (focal " + (focalEntity == null ? null : focalEntity.entityName()) + ")"
        + ": id " + fieldID + ", uuid " + uuid + ", peg " + peg + ", rollup " + rollup
        + ", udc " + udc + ", join key " + tableJoinKey + ", aggregation " + aggregation
        + ", data type " + dataType + ", vendor " + vendorType + vendorId
        + ", table " + tableName + ", column " + columnName + ", traffic tables " + trafficTables;
  }
}
