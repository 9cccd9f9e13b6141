package com.watchmark.common.expressions;

/**
 * Stand-in for a vendor group: a calculated field that stands for the calcs it wraps, keyed by a
 * vendor id field. Its source, aggregation, vendor, id and data type are its first calc's.
 */
public class WmGroupField extends WmCalcField {

  private final WmField vendorField;
  private final WmCalcField[] fields;

  public WmGroupField(String name, WmField vendorField, WmCalcField[] fields) {
    super(name, fields[0].entity, fields[0].getSource(), fields[0].aggregationType(), fields[0].getVendor());
    setFieldId(fields[0].getFieldId());
    setDataType(fields[0].getDataType());
    this.vendorField = vendorField;
    this.fields = fields;
  }

  public WmCalcField[] getFields() {
    return fields;
  }

  public WmField getVendorField() {
    return vendorField;
  }
}
