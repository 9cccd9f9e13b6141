/*
 * Resolves busy-hour field references to FieldInfo objects using a cache of calculated fields read
 * once from the KPI cache tables. The constructor fills the name, UUID and field-id maps through
 * loadFieldMaps and then prepares the column-name manglers. findField picks a cached field by UUID
 * or by name, fills in the join key, rollup, vendor and data type, and calls getTables to walk the
 * field's expression. That walk yields the time-series tables, the peg status and the field ID;
 * getTrafficTables recurses through nested expressions and groups, and findUuid maps the resulting
 * field ID back to its upper-cased UUID.
 */
package com.valvalia.enterprise.sbh_sk_remover.model;

import com.valvalia.enterprise.sbh.util.FieldInfo;
import com.valvalia.util.mangler.DefaultSQLPersister;
import com.valvalia.util.mangler.DefaultSmasher;
import com.valvalia.util.mangler.FieldNameMangler;
import com.valvalia.util.mangler.KPIColumnDesc;
import com.valvalia.util.mangler.Mangler;
import com.valvalia.util.mangler.ManglingPersister;
import com.valvalia.util.mangler.PersistenceException;
import com.watchmark.common.expressions.WmCalcField;
import com.watchmark.common.expressions.WmDictionaryException;
import com.watchmark.common.expressions.WmEntity;
import com.watchmark.common.expressions.WmExpNode;
import com.watchmark.common.expressions.WmField;
import com.watchmark.common.expressions.WmGroupField;
import com.watchmark.common.expressions.WmStoredField;
import com.watchmark.common.expressions.WmUDCField;
import com.watchmark.common.expressions.basic.WmExpNamedAttributeNode;
import com.watchmark.common.logging.LogHelper;
import com.watchmark.common.util.WmSqlUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class FieldHelper {

  private static final Logger logger = LogHelper.getLogger(FieldHelper.class);

  /**
   * The outer join (+) on the mapping table keeps fields that have no UUID row; for those the
   * ninth column is null and the field is cached by name only.
   */
  private static final String FIELD_LOOKUP_SQL =
    "SELECT e.entity_name, c.vendor_id, c.expression, df.field_type, df.datatype, "
    +       "       df.field_aggregator, c.field_name, df.field_id, m.uuid "
    +  "FROM wmd_kpi_cache c, wmd_field_def df, wmn_entity e, vmm_tp_field_mapping m "
    + "WHERE c.field_id = df.field_id "
    +   "AND df.entity_id = e.entity_id "
    +   "AND c.field_id = m.field_id(+)";

  private WmProspectDictionaryExt dictionary = null;
  /**
   * Keyed by entity name, each value is a map from upper-cased UUID to WmCalcField; only rows with
   * a non-empty UUID appear here.
   */
  private Map entityFieldsByUUID = null;
  /**
   * Keyed by entity name, each value is a map from field name to WmCalcField and holds every row
   * of the lookup query; a name repeated within an entity keeps the last row read.
   */
  private Map entityFieldsByName = null;
  /**
   * Maps an Integer field ID to its upper-cased UUID, read back by findUuid.
   */
  private Map uuidsByFieldId = null;
  private Mangler mangler =
    new Mangler(new DefaultSmasher(true, false), true, false, false);
  /**
   * Supplies column aliases for UDC fields; its mappings are loaded per context inside findField.
   */
  private FieldNameMangler fieldMangler = null;
  private ManglingPersister manglePersist = null;

  public FieldHelper(Connection conn,
                     WmProspectDictionaryExt dictionary)
    throws SQLException, WmDictionaryException {
    this.dictionary = dictionary;
    // The maps are filled before the persister is created, so a failing lookup query throws
    // SQLException before the mangling tables are touched.
    loadFieldMaps(conn);

    manglePersist = new DefaultSQLPersister(conn);
    try {
      fieldMangler = new FieldNameMangler(manglePersist, true, false, false);
      mangler.load("GLOBAL", manglePersist);
    } catch (PersistenceException pe) {
      // Only the message of the persistence failure is kept; the cause is not attached.
      throw new IllegalStateException(pe.getMessage());
    }
  }

  private void loadFieldMaps(Connection conn)
    throws SQLException, WmDictionaryException {
    logger.info("Starting load of field cache...");

    int fieldCount = 0;
    long startTime = System.currentTimeMillis();
    Statement s = null;
    ResultSet r = null;

    try {
      s = conn.createStatement();

      r = s.executeQuery(FIELD_LOOKUP_SQL);

      // The maps are created only after the query has run, so all three start empty for this load.
      this.entityFieldsByName = new HashMap();
      this.entityFieldsByUUID = new HashMap();
      this.uuidsByFieldId = new HashMap();

      if (r.next()) {
        do {
          String entityName = r.getString(1);
          int vendor = r.getInt(2);
          String calcSource = r.getString(3);
          String fieldType = r.getString(4);
          String dataType = r.getString(5);
          String entityAggregator = r.getString(6);
          String fieldName = r.getString(7);
          int fieldId = r.getInt(8);
          String uuid = r.getString(9);

          WmCalcField calcField = dictionary.getWmCalcField(entityName,
              vendor, calcSource, fieldType, dataType, entityAggregator,
              fieldName, fieldId);

          Map fieldByNameMapForEntity =
            (Map) this.entityFieldsByName.get(entityName);
          if (fieldByNameMapForEntity == null) {
            fieldByNameMapForEntity = new HashMap();
            this.entityFieldsByName.put(entityName, fieldByNameMapForEntity);
          }

          fieldByNameMapForEntity.put(fieldName, calcField);

          // Rows without a UUID go only into the name map. The UUID is upper-cased both here and
          // at lookup, so matching ignores case: a stored "ab12" is found by "AB12".
          if (uuid != null && uuid.length() > 0) {
            Map fieldByUUIDMapForEntity =
              (Map) this.entityFieldsByUUID.get(entityName);
            if (fieldByUUIDMapForEntity == null) {
              fieldByUUIDMapForEntity = new HashMap();
              this.entityFieldsByUUID.put(entityName, fieldByUUIDMapForEntity);
            }

            fieldByUUIDMapForEntity.put(uuid.toUpperCase(), calcField);

            this.uuidsByFieldId.put(new Integer(fieldId),
                                    uuid.toUpperCase());

          }

          fieldCount++;

          if (logger.isDebugEnabled()) {
            logger.debug("Loaded field " + entityName + "." + fieldName);
          }
        } while (r.next());
      }
      else {
        logger.warn("No fields available to load");
      }
    } finally {
      WmSqlUtil.close(s, r);
    }

    // Elapsed time uses integer division, so 1999 ms is reported as 1s.
    logger.info(fieldCount
      + " fields loaded in "
      +  ((System.currentTimeMillis() - startTime) / 1000)
      + "s");
  }

  public FieldInfo findField(String fieldName,
                             String uuid,
                             String entityName,
                             String focalEntity,
                             boolean rollup)
    throws WmDictionaryException, SQLException {
    // The entity is resolved by name; any lookup failure from the dictionary propagates before the
    // field maps are consulted.
    WmEntity entity = this.dictionary.findEntity(entityName);

    return findField(fieldName, uuid, entity, focalEntity, rollup);
  }

  public FieldInfo findField(String fieldName,
                             String uuid,
                             WmEntity entity,
                             String focalEntity,
                             boolean rollup)
    throws WmDictionaryException, SQLException {
    String entityName = entity.entityName();

    WmEntity focal = dictionary.findEntity(focalEntity);

    WmCalcField detField = null;

    // A non-empty UUID selects the UUID map alone, with no fallback to the name; only an absent or
    // empty UUID leads to lookup by name.
    if (uuid != null && uuid.length() > 0) {
      Map fieldByUUIDForEntity = (Map) this.entityFieldsByUUID.get(entityName);

      if (fieldByUUIDForEntity != null) {
        detField = (WmCalcField) fieldByUUIDForEntity.get(uuid.toUpperCase());
      }
    }
    else {
      Map fieldByNameForEntity = (Map) this.entityFieldsByName.get(entityName);

      if (fieldByNameForEntity != null) {
        detField = (WmCalcField) fieldByNameForEntity.get(fieldName);
      }
    }

    // A missing entity map and a missing field both end here with null rather than an exception,
    // so callers must check the result.
    if (detField == null) {
      logger.info("Field "
        + fieldName
        + " of entity "
        + entityName
        + " does not exist");
      return null;
    }

    FieldInfo fieldInfo = new FieldInfo();
    fieldInfo.setFieldName(detField.fieldName());

    // A UUID hit may carry a different name than the one the caller passed; the stored name is
    // used and the mismatch is only logged.
    if (!detField.fieldName().equals(fieldName)) {
      logger.warn("The fieldName ("
        + detField.fieldName()
        + ") stored in the database for UUID "
        + uuid
        + " does not match "
        + fieldName);
      fieldInfo.setFieldName(detField.fieldName());
    }

    fieldInfo.setEntity(entity);
    fieldInfo.setPeg(false);

    /*
     * When the field is supposed to roll up, the join attribute is the
     * focal entity's FDN instead of the field entity's FDN.
     */
    boolean isRollup = !focalEntity.equals(entityName) && rollup;

    // Rollup counts only when the focal entity differs from the field's entity, and focalEntity
    // must be non-null because equals is called on it. With focal "A", entity "B" and rollup true,
    // the result is true; with focal "B" it is false.
    fieldInfo.setRollup(isRollup);

    String fdnAttr = (fieldInfo.isRollup())?
      focal.getFdnAttr() : entity.getFdnAttr();

      fieldInfo.setTableJoinKey(fdnAttr);

      fieldInfo.setAggregation(detField.aggregationType().time());
      fieldInfo.setFocalEntity(focal);
      fieldInfo.setDataType(detField.getDataType());

      // Vendor 0 is flagged 'N' and any other vendor id is flagged 'S'.
      if (detField.getVendor() == 0)
        fieldInfo.setVendorType('N');
      else
        fieldInfo.setVendorType('S');

      fieldInfo.setVendorId(detField.getVendor());

      ArrayList trafficTables = new ArrayList();

      // getTables must run before the peg check and the UUID lookup below, because it sets the peg
      // flag, the field ID and a first table name and UUID that later steps read or replace.
      getTables(fieldInfo, detField, entity, trafficTables, true);
      fieldInfo.setTrafficTables(trafficTables);

      // non-peg fields use the entity's table
      if (!fieldInfo.isPeg()) {
        // Non-peg fields drop the time-series table chosen by getTables. They use the entity table
        // instead, with its first three characters cut and "_TAB" added, so "ABCCELL" becomes
        // "CELL_TAB".
        fieldInfo.setTableName(
            entity.getEntTable().substring(3)
            + "_TAB");
      }

      if (detField instanceof WmUDCField) {
        if (logger.isDebugEnabled())
          logger.debug("Field "
            + fieldInfo.getFieldName()
            + " of entity "
            + entityName
            + " is a UDC");

        fieldInfo.setUDC(true);

        String context = null;

        // The context table follows the same rollup choice as the join key, cut by three
        // characters with "_DBH" added.
        if (fieldInfo.isRollup()) {
          context = focal.getEntTable().substring(3)
          + "_DBH";
        }
        else {
          context = entity.getEntTable().substring(3)
          + "_DBH";
        }
        KPIColumnDesc descriptor = new KPIColumnDesc();
        descriptor.setFullName(fieldInfo.getFieldName());
        descriptor.setEntityName(fieldInfo.getEntity().entityName());

        try {
          this.fieldMangler.load(context);
        } catch (PersistenceException pe) {
          // continue without loaded mappings for this context
        }

        // The column alias is derived from the field's full name and entity name within the chosen
        // context.
        fieldInfo.setColumnName(this.fieldMangler.getColumnAlias(descriptor, context));
      }
      else {
        // For non-UDC fields, the column UUID set by getTables is replaced with the mapped UUID
        // for the field ID that getTables recorded. findUuid throws when no mapping row existed
        // for that ID.
        fieldInfo.setUuid(findUuid(fieldInfo.getFieldID()));
      }

      if (logger.isDebugEnabled())
        logger.debug("found field info: " + fieldInfo.prettyPrint());

      return fieldInfo;
  }

  /**
   * collects the time-series tables used by this field and
   * sets field id, table, uuid and peg information
   */
  protected void getTables(FieldInfo fieldInfo,
      WmField detField,
      WmEntity entity,
      ArrayList trafficTables,
      boolean firstLevel) throws SQLException {

    WmCalcField calc = null;

    // A group is unwrapped only when it holds exactly one calc. More than one throws, and an empty
    // group leaves calc null so nothing is collected.
    if (detField instanceof WmGroupField) {
      if (((WmGroupField) detField).getFields().length == 1)
        calc = ((WmGroupField) detField).getFields()[0];

      if ((((WmGroupField) detField).getFields().length > 1))
        throw new IllegalStateException("Found more than one calc in the group " +
            detField.fieldName());
    }
    else if (detField instanceof WmCalcField) {
      calc = (WmCalcField) detField;
    }

    if (calc != null) {
      // Only the top-level call records the field ID and may set peg, so nested groups reached by
      // recursion cannot overwrite them.
      if (firstLevel) fieldInfo.setFieldID(calc.getFieldId());

      // test for and handle peg flag
      WmExpNode expression = calc.getExpression();

      if (expression instanceof WmExpNamedAttributeNode) {
        WmExpNamedAttributeNode expNode = (WmExpNamedAttributeNode) expression;

        WmField innerField = expNode.getAttribute();

        if (innerField instanceof WmStoredField) {
          WmStoredField stored = (WmStoredField) innerField;

          // For a directly referenced stored field, its table becomes the table name and a traffic
          // table, and its column becomes the UUID; this list gets no duplicate check.
          if (stored.getTable().isTimeSeries()) {
            String tableName = stored.getTable().tableName();

            fieldInfo.setTableName(tableName);

            trafficTables.add(tableName);

            fieldInfo.setUuid(stored.tableColumn());

            // Peg is set only when the calc source starts with "{&" and this is the top-level
            // call.
            if (calc.getSource().startsWith("{&") && firstLevel) {
              fieldInfo.setPeg(true);
            }
          }
        }
        else if (innerField instanceof WmGroupField) {
          // A reference to a group recurses with firstLevel false, so its stored table may set the
          // table name and UUID but not the field ID or peg.
          getTables(fieldInfo, innerField, entity, trafficTables, false);
        }
      }
      else {
        // Any other expression shape is scanned only for traffic tables, which leaves table name,
        // UUID and peg unchanged.
        getTrafficTables(expression, trafficTables);
      }
    }
  }

  /**
   * Recursively walks the direct children of node, or node itself when it is one reference, and
   * adds each time-series table once, in the order first seen.
   */
  protected void getTrafficTables(WmExpNode node, List tableNames) {
    // A single named reference is wrapped in a one-element list so the loop below handles it the
    // same way as the children of a compound node.
    List children = (node instanceof WmExpNamedAttributeNode)?
      Collections.singletonList(node) : node.getChildren();
    Iterator it = children.iterator();

    while (it.hasNext()) {
      Object child = it.next();

      if (child instanceof WmExpNamedAttributeNode) {
        WmExpNamedAttributeNode expNode = (WmExpNamedAttributeNode)
        child;
        WmField field = expNode.getAttribute();

        if (field instanceof WmStoredField) {
          WmStoredField stored = (WmStoredField) field;

          if (stored.getTable().isTimeSeries()) {
            String tableName = stored.getTable().tableName();

            // contains keeps the list free of duplicates, at the cost of a linear scan per table.
            if (!tableNames.contains(tableName))
              tableNames.add(tableName);
          }
        }
        else if (field instanceof WmGroupField) {
          WmGroupField group = (WmGroupField) field;
          WmCalcField[] calcs = group.getFields();

          // Every calc in a group is scanned here, whereas getTables requires exactly one.
          for (int i = 0; i < calcs.length; i++) {
            WmExpNode expr = calcs[i].getExpression();

            getTrafficTables(expr, tableNames);
          }
        }
        else if (field instanceof WmCalcField) {
          WmCalcField calc = (WmCalcField) field;
          getTrafficTables(calc.getExpression(), tableNames);
        }
      }
    }
  }

  private String findUuid(int fieldId)
  throws WmDictionaryException {
    // Keys are Integer objects, matching the boxing used in loadFieldMaps.
    String uuid = (String) this.uuidsByFieldId.get(new Integer(fieldId));

    if (uuid != null)
      return uuid;

    throw new WmDictionaryException("Could not find UUID for field id " +
        fieldId);
  }
}
