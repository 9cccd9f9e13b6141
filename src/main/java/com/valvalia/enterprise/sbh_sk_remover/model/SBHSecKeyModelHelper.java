/*
 * Decides whether busy-hour definitions use fields drawn from secondary-key tables, and strips
 * such value fields from a definition. Construction first loads the secondary-key table names,
 * then builds the dictionary and a FieldHelper on the same connection. Both public checks resolve
 * each entity and field through these and test the field's traffic tables against the loaded set.
 * removeSecKeyFields changes the definition it is given, while hasSecKeyDeterminer only reports.
 */
package com.valvalia.enterprise.sbh_sk_remover.model;

import com.valvalia.enterprise.sbh.util.FieldInfo;
import com.valvalia.sbh.BusyHourDefinition;
import com.valvalia.sbh.BusyHourValue;
import com.valvalia.sbh.BusyHourValues;
import com.watchmark.common.expressions.WmDictionaryException;
import com.watchmark.common.expressions.WmEntity;
import com.watchmark.common.expressions.exception.WmEntityNotFoundException;
import com.watchmark.common.logging.LogHelper;
import com.watchmark.common.util.WmSqlUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

public class SBHSecKeyModelHelper {

  private static final Logger _logger = LogHelper.getLogger(SBHSecKeyModelHelper.class);

  private Connection conn = null;
  private WmProspectDictionaryExt dictionary = null;
  private FieldHelper fieldHelper = null; 

  // set containing tables acting as secondary keys
  private final Set secondaryKeyTables = new HashSet();
  
  public SBHSecKeyModelHelper(Connection conn)
      throws WmDictionaryException, SBHSecKeyModelHelperException {
    if (_logger.isDebugEnabled())
      _logger.debug("Creating model helper");

    this.conn = conn;

    init();
  }

  private void init()  throws WmDictionaryException, SBHSecKeyModelHelperException {
    // Secondary-key tables are read first, so a failing query aborts construction before the
    // dictionary and field cache are built.
    this.loadSecondaryKeyTables(); 

    try {
      dictionary = new WmProspectDictionaryExt(this.conn);
      fieldHelper = new FieldHelper(this.conn, this.dictionary);
    } catch (SQLException se) {
      // SQL failures while building the dictionary or field cache become
      // SBHSecKeyModelHelperException carrying only the message.
      throw new SBHSecKeyModelHelperException(se.getMessage());
    }
  }

  public boolean hasSecKeyDeterminer(BusyHourDefinition def) 
      throws WmDictionaryException, SBHSecKeyModelHelperException {

    // determiner parts of definition
    String determinerEntity = def.getBusyHourDeterminer().getEntity();
    String determinerField = def.getBusyHourDeterminer().getFieldName();
    String determinerFieldUUID =
        def.getBusyHourDeterminer().getTpFieldId();

    WmEntity entity = null;
    FieldInfo detField = null;

    // entity must exist
    try {
      // Only WmEntityNotFoundException is translated here; other dictionary errors propagate
      // unchanged.
      entity = dictionary.findEntity(determinerEntity);
    } catch (WmEntityNotFoundException e) {
      _logger.error("Determiner entity "
          + determinerEntity
          + " not found for definition "
          + def.getName());

          throw new SBHSecKeyModelHelperException(
              "Determiner entity "
              + determinerEntity
              + " not found for definition "
              + def.getName()
              );
    }

    try {
      // findField returns null rather than throwing when the field is absent, and the null check
      // below turns that into an exception.
      detField = this.fieldHelper.findField(determinerField,
          determinerFieldUUID, 
          entity,
          def.getFocalEntity(),
          def.getRollup());
    } catch (SQLException sqle) {
      throw new SBHSecKeyModelHelperException(sqle.getMessage());
    }

    // When the definition names the field only by UUID, messages show the UUID instead of an empty
    // name.
    String nameToPrint = determinerField;
    if (determinerField == null || determinerField.length() == 0)
      nameToPrint = determinerFieldUUID;

    // field  must exist
    if (detField == null) {
      _logger.error("Determiner field "
          + determinerEntity
          + "."
          + nameToPrint
          + " not found for definition "
          + def.getName());

      throw new SBHSecKeyModelHelperException(
          "Determiner field "
          + determinerEntity
          + "."
          + nameToPrint
          + " not found for definition "
          + def.getName()
          );
    }

    // True when any time-series table the field reads is a secondary-key table.
    if (hasSecondaryKeyTable(detField)) {
      _logger.info("Definition "
          + def.getName()
          + " determiner field "
          + determinerEntity
          + "."
          + nameToPrint
          + " is a secondary key field"
          );

      return true;
    } 

    return false;
  }

  public boolean removeSecKeyFields(BusyHourDefinition def) 
      throws WmDictionaryException, SBHSecKeyModelHelperException {

    // check and adjust definition
    BusyHourValues bhValues = def.getBusyHourValues();
    // With no values, whether null or empty, there is nothing to remove and the definition is left
    // as it is.
    if (bhValues == null || bhValues.getBusyHourValueCount() == 0) {
      _logger.info("There are no values defined for "
          + def.getName());
      return false;
    }

    // define and initialize local variables
    ArrayList secKeyValueFields = new ArrayList();
    ArrayList nonSecKeyValueFields = new ArrayList();
    BusyHourValue[] values = bhValues.getBusyHourValue();

    // iterate through value fields and find whether secondary 
    // key fields
    for (int i = 0; i < values.length; i++) {

      // value part of definition
      BusyHourValue value = values[i];
      // Each value is resolved the same way as the determiner. An unknown entity or field throws
      // and aborts the whole call before the definition changes, because changes are applied only
      // after the loop.
      String kpiEntity = value.getEntity();
      String kpiField = value.getFieldName();
      String kpiFieldUUID = value.getTpFieldId();

      // check value field and extract entity and field
      WmEntity busyEntity = null;
      FieldInfo busyField = null;

      // entity must exist
      try {
        busyEntity = dictionary.findEntity(kpiEntity);
      } catch (WmEntityNotFoundException e) {
        _logger.error("Busy hour value entity "
            + kpiEntity
            + " not found for definition "
            + def.getName());

            throw new SBHSecKeyModelHelperException(
                "Busy hour value entity "
                + kpiEntity
                + " not found for definition "
                + def.getName()
                );
      }

      try {
        busyField = this.fieldHelper.findField(kpiField,
            kpiFieldUUID, 
            busyEntity,
            def.getFocalEntity(),
            def.getRollup());
      } catch (SQLException sqle) {
        throw new SBHSecKeyModelHelperException(sqle.getMessage());
      }

      String nameToPrint = kpiField;
      if (kpiField == null || kpiField.length() == 0)
        nameToPrint = kpiFieldUUID;

      // field  must exist
      if (busyField == null) {
        _logger.error("Busy hour value field "
            + kpiEntity
            + "."
            + nameToPrint
            + " not found for definition "
            + def.getName());

            throw new SBHSecKeyModelHelperException(
                "Busy hour value field "
                + kpiEntity
                + "."
                + nameToPrint
                + " not found for definition "
                + def.getName()
                );
      }

      if (hasSecondaryKeyTable(busyField)) {
        secKeyValueFields.add(value);
        _logger.info("Definition "
            + def.getName()
            + " busy hour value field "
            + kpiEntity
            + "."
            + nameToPrint
            + " is a secondary key field"
            );
      } else {
        nonSecKeyValueFields.add(value);
      }
    } // for loop end

    // Kept values stay in their original order. Three values with one on a secondary-key table
    // leave a two-element array and return true. If all three are secondary, the whole values
    // element is set to null instead of an empty array.
    if (!secKeyValueFields.isEmpty()) {
      if (nonSecKeyValueFields.size() > 0) 
        bhValues.setBusyHourValue((BusyHourValue[])
          nonSecKeyValueFields.toArray(
              new BusyHourValue[nonSecKeyValueFields.size()])
         );
      else
        def.setBusyHourValues(null);
      
      return true;
    }

    // False means no value field was on a secondary-key table, and the definition is untouched.
    return false;
  }

  /**
   * Stops at the first matching table; a field with no traffic tables gives false.
   */
  private boolean hasSecondaryKeyTable(FieldInfo field) {
    ArrayList trafficTables = field.getTrafficTables();
    Iterator trafficTablesItr = trafficTables.iterator();
    while (trafficTablesItr.hasNext()) {
      String table = (String) trafficTablesItr.next();
      if (secondaryKeyTables.contains(table)) {
        return true;
      }
    }
    
    return false;
  }

  private void loadSecondaryKeyTables() throws SBHSecKeyModelHelperException {
    _logger.info("Loading secondary key tables...");
    
    String sql = 
      "SELECT df.table_name FROM wmd_dict_table_secondary_keys sk, wmd_dict_table df " +
      "WHERE df.Table_ID = sk.table_id";
    Statement s = null;
    ResultSet rs = null;
    int tableCount = 0;
    try {
      s = this.conn.createStatement();

      rs = s.executeQuery(sql);
      while (rs.next()) {
        String tableName = rs.getString(1);
        // add returns false for a name already present, so tableCount counts distinct names only;
        // a table listed twice is counted once.
        if (secondaryKeyTables.add(tableName)) {
          if (_logger.isDebugEnabled())
            _logger.debug("Added secondaryKeyTables: " + tableName);
          tableCount++;
        }
      }
    } catch (SQLException e) {
      String errorMessage = "Failed to determine secondary key tables: " + e.getMessage();
      _logger.error(errorMessage, e);
      // The original SQLException is kept as the cause, whereas the other wrappers in this class
      // keep only the message.
      throw new SBHSecKeyModelHelperException(errorMessage, e);
    }
    finally {
      WmSqlUtil.close(rs, s);
    }

    _logger.info(tableCount + " secondary key tables loaded");
  }
}
