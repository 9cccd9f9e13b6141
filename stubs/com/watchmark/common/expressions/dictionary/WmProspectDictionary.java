package com.watchmark.common.expressions.dictionary;

import com.watchmark.common.expressions.AggregationType;
import com.watchmark.common.expressions.WmCalcField;
import com.watchmark.common.expressions.WmDictionaryException;
import com.watchmark.common.expressions.WmEntity;
import com.watchmark.common.expressions.WmField;
import com.watchmark.common.expressions.WmTable;
import com.watchmark.common.expressions.WmUDCField;
import com.watchmark.common.expressions.exception.WmEntityNotFoundException;
import com.watchmark.common.util.WmSqlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Stand-in for the field dictionary read from the database: the entities of wmn_entity, the
 * tables and calcs registered with it, and fields built from their rows. Where a field comes from
 * is left to the subclass (getFieldFromDB).
 */
public abstract class WmProspectDictionary {

  protected static final Logger _logger = Logger.getLogger(WmProspectDictionary.class);

  private static final String KPI_SQL =
      "SELECT c.expression, c.vendor_id, df.field_aggregator, df.field_id, df.datatype "
      + "FROM wmd_kpi_cache c, wmd_field_def df, wmn_entity e "
      + "WHERE c.field_id = df.field_id AND df.entity_id = e.entity_id "
      + "AND e.entity_name = ? AND c.field_name = ?";

  private static final String VENDOR_ID_FIELD = "VENDOR_ID";

  private final Connection conn;
  private final Map entities = new HashMap();
  private final Map tables = new HashMap();
  private final Map calcs = new HashMap();
  private final Map vendorIdFields = new HashMap();

  public WmProspectDictionary(Connection conn) throws SQLException, WmDictionaryException {
    this.conn = conn;
    Statement s = null;
    ResultSet r = null;
    try {
      s = conn.createStatement();
      r = s.executeQuery("SELECT entity_name, fdn_attr, ent_table FROM wmn_entity");
      while (r.next()) {
        entities.put(r.getString(1), new WmEntity(this, r.getString(1), r.getString(2), r.getString(3)));
      }
    } finally {
      WmSqlUtil.close(r, s);
    }
  }

  public WmEntity findEntity(String name) throws WmEntityNotFoundException {
    WmEntity entity = (WmEntity) entities.get(name);
    if (entity == null) {
      throw new WmEntityNotFoundException("Entity " + name + " not found");
    }
    return entity;
  }

  public WmTable findTable(String name) {
    return (WmTable) tables.get(name);
  }

  public void addTable(WmTable table) {
    tables.put(table.tableName(), table);
  }

  /** The UDC of that name on the entity, built from its KPI cache row; null when it has none. */
  public WmUDCField getKPIField(WmEntity entity, String name) throws SQLException {
    PreparedStatement s = null;
    ResultSet r = null;
    try {
      s = conn.prepareStatement(KPI_SQL);
      s.setString(1, entity.entityName());
      s.setString(2, name);
      r = s.executeQuery();
      if (!r.next()) {
        return null;
      }
      WmUDCField udc = new WmUDCField(name, entity, r.getString(1), AggregationType.make(r.getString(3)), r.getInt(2));
      udc.setFieldId(r.getInt(4));
      udc.setDataType(r.getString(5));
      return udc;
    } finally {
      WmSqlUtil.close(r, s);
    }
  }

  /** A dictionary function: a plain field of the entity. */
  public WmField getDictFunction(int fieldId, String name, WmEntity entity, String aggregator) {
    return new WmField(name, entity, AggregationType.make(aggregator));
  }

  /** The field that holds the vendor id of the entity's rows, one per entity. */
  public WmField getVendorIdField(WmEntity entity) {
    WmField field = (WmField) vendorIdFields.get(entity.entityName());
    if (field == null) {
      field = new WmField(VENDOR_ID_FIELD, entity, AggregationType.make(null));
      vendorIdFields.put(entity.entityName(), field);
    }
    return field;
  }

  public void addField(WmEntity entity, WmCalcField calc) {
    addCalc(calc);
    entity.addField(calc);
  }

  public void addCalc(WmCalcField calc) {
    calcs.put(Integer.valueOf(calc.getFieldId()), calc);
  }

  /** The dictionary's field of that name on the entity, or null. */
  public abstract WmField getFieldFromDB(WmEntity entity, String fieldName) throws SQLException, WmDictionaryException;
}
