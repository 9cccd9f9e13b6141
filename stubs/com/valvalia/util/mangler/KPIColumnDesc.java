package com.valvalia.util.mangler;

/** Stand-in for the description of a KPI column to be aliased. */
public class KPIColumnDesc {

  private String fullName;
  private String entityName;

  public String getFullName() {
    return fullName;
  }

  public void setFullName(String fullName) {
    this.fullName = fullName;
  }

  public void setEntityName(String entityName) {
    this.entityName = entityName;
  }
}
