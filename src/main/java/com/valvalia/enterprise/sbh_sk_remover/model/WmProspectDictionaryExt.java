/*
 * Builds an in-memory map of dictionary fields, keyed by entity name and field name, from one
 * query run while the dictionary is constructed. getFieldFromDB then answers from that map instead
 * of querying again. The constructor calls the superclass first, so the entity lookup, table
 * lookup and addTable used by the loader are ready, and then reads every row once. Each row
 * becomes a stored, table expression, UDC or dictionary function field according to its type code.
 * getWmCalcField builds calculated fields separately and registers them with the entity, wrapping
 * vendor-specific ones in a group field.
 */
package com.valvalia.enterprise.sbh_sk_remover.model;

import com.watchmark.common.expressions.AggregationType;
import com.watchmark.common.expressions.WmCalcField;
import com.watchmark.common.expressions.WmDictionaryException;
import com.watchmark.common.expressions.WmEntity;
import com.watchmark.common.expressions.WmField;
import com.watchmark.common.expressions.WmGroupField;
import com.watchmark.common.expressions.WmStoredField;
import com.watchmark.common.expressions.WmTable;
import com.watchmark.common.expressions.WmTableExpressionField;
import com.watchmark.common.expressions.WmUDCField;
import com.watchmark.common.expressions.dictionary.WmProspectDictionary;
import com.watchmark.common.util.Pair;
import com.watchmark.common.util.WmSqlUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * This class overrides getFieldFromDB() in WmProspectDictionary to
 * prevent a database query being executed every time
 * SBHSecKeyModelHelper.getDisplayExpression() is called
 * NB Fields are not reloaded
 */
public class WmProspectDictionaryExt extends WmProspectDictionary {
    /**
     * Query used to load all dictionary fields into the cache
     */
    private static final String FIELD_SELECT_SQL = "SELECT e.entity_name, df.field_name, df.field_id, df.field_type, df.field_datatype,\n" + 
                                                   "       df.table_column,\n" + 
                                                   "       t.table_name, decode(t.is_time_series, 'Y', 1, 0),\n" + 
                                                   "       df.field_aggregator, df.field_aggregator, g.frequency_id,\n" + 
                                                   "       fctrl.file_type\n" + 
                                                   "  FROM wmn_entity e, wmd_dict_field df, wmd_table_group g,\n" + 
                                                   "       wmd_dict_table t,\n" + 
                                                   "       wm_file_table_map ftm,\n" + 
                                                   "       wm_file_control fctrl\n" + 
                                                   " WHERE df.entity_id = e.entity_id\n" + 
                                                   "   AND df.table_id = g.table_id(+)\n" + 
                                                   "   AND df.table_id = t.table_id(+)\n" + 
                                                   "   AND t.summary_id (+)= 0\n" + 
                                                   "   AND df.table_id = ftm.table_id (+)\n" + 
                                                   "   AND ftm.file_type_id = fctrl.file_type_id (+)";
    
    /**
     * Local cache for fields
     */
    private final Map fieldCache = new HashMap();
    
    /**
     * Constructor
     * Creates cache
     * @param conn Database connection used to prime the cache
     * @throws WmDictionaryException
     * @throws SQLException 
     */
    public WmProspectDictionaryExt(Connection conn) throws WmDictionaryException, SQLException {
        super(conn);
        // Runs only here, so the map reflects the dictionary as it was at construction time. A
        // failure while loading propagates out of the constructor.
        loadFieldsFromDB(conn);
    }
    
    /**
     * Primes cache, avoiding DB queries for calculated fields later on
     * @param conn
     * @throws SQLException
     * @throws WmDictionaryException 
     */
    private void loadFieldsFromDB(Connection conn) throws SQLException, WmDictionaryException
    {
        long startTime = System.currentTimeMillis();
        int fieldCount = 0;
        _logger.info("Loading expression field cache...");
        
        Statement stmt = null;
        ResultSet rs = null;

        try
        {
            stmt = conn.createStatement();
            rs = stmt.executeQuery(FIELD_SELECT_SQL);

            while (rs.next())
            {
                // Columns are read strictly in SELECT order through a running index, so adding or
                // reordering columns in FIELD_SELECT_SQL means changing these reads in step.
                int columnIndex = 1;
                String entityName = rs.getString(columnIndex++);
                String fieldName = rs.getString(columnIndex++);
                int fieldId = rs.getInt(columnIndex++);
                String fieldType= rs.getString(columnIndex++);
                String dataType= rs.getString(columnIndex++);
                String columnName = rs.getString(columnIndex++);
                String tableName = rs.getString(columnIndex++);
                // The query decodes is_time_series 'Y' to 1 and anything else, including a missing
                // table row from the outer join, to 0, so only 'Y' gives true.
                boolean timeSeries = (rs.getInt(columnIndex++) == 1);
                // table aggregator column is read but not used
                rs.getString(columnIndex++);
                String entityAggregator = rs.getString(columnIndex++);
                // getInt returns 0 when frequency_id is SQL NULL, which is what a field without a
                // table group row gets through the outer join.
                int frequencyId = rs.getInt(columnIndex++);
                String fileType = rs.getString(columnIndex++);

                WmEntity entity = findEntity(entityName);
                
                // The outer joins to the file table map can return one row per file type for the
                // same field, so the first row for an entity and field pair builds the field and
                // later rows only contribute their file type; for example rows with file types X
                // and Y for one stored field give one cached field, and Y is added through
                // getFileTypes().
                WmField field = (WmField)fieldCache.get(new Pair(entityName, fieldName));
                if (field != null) {
                    // Field already in cache. We don't need to do any
                    // anything apart from add this file type if we are dealing
                    // with a stored field
                    if (field instanceof WmStoredField) {
                        ((WmStoredField)field).getFileTypes().add(fileType);
                    }
                    continue;
                }

                // fieldType is compared with equals, so a NULL type raises a NullPointerException
                // that the generic catch below turns into an SQLException. Type E rows are never
                // put in the map, so getFieldFromDB later returns null for them.
                if (fieldType.equals("E")) {
                    // external fields are skipped
                    continue;
                } else if (fieldType.equals("U")) {
                    // UDC field
                    field = getKPIField(entity, fieldName);
                } else if (fieldType.equals("C") ||
                           fieldType.equals("F")) {
                    // CALC or table expression field
                    if (_logger.isDebugEnabled()) {
                        _logger.debug(" Field: [" + entity.entityName() + "]![" + fieldName + "] "
                                      + tableName + "." + columnName);
                    }

                    Collection fileTypes = new ArrayList(3);

                    fileTypes.add(fileType);
                    
                    // If findTable returns null, a WmTable built from this row's time-series flag
                    // and frequency is registered with addTable before the field is created on it.
                    WmTable table = findTable(tableName);

                    if (table == null) {
                        table = new WmTable(tableName, timeSeries, frequencyId);
                        addTable(table);
                    }

                    // C builds a stored field that carries the file type collection, F a table
                    // expression field without one; both use the entity aggregator and the row's
                    // column name.
                    if (fieldType.equals("C"))
                    {
                        field = new WmStoredField(fieldName, entity, AggregationType.make(entityAggregator), table, columnName, fileTypes);
                        ((WmStoredField) field).setFieldId(fieldId);
                        field.setDataType(dataType);
                    }
                    else
                    {
                        field = new WmTableExpressionField(fieldName, entity, AggregationType.make(entityAggregator), table, columnName);
                        ((WmTableExpressionField) field).setFieldId(fieldId);
                        field.setDataType(dataType);
                    }

                } else if (fieldType.equals("S")) {
                    field = getDictFunction(fieldId, fieldName, entity, entityAggregator);
                    field.setDataType(dataType);
                } else {
                    // An unknown type code aborts the whole load and, through the constructor, the
                    // construction of the dictionary.
                    throw new WmDictionaryException("dictionary.field.unrecognized_type", entity.entityName(), fieldName, fieldType);
                }
                // fieldCount counts distinct fields, not rows: duplicate rows leave through the
                // continue above and skipped E rows are never counted.
                fieldCache.put(new Pair(entityName, fieldName), field);
                fieldCount++;
            }
        }
        catch (WmDictionaryException x) {
            // Dictionary and SQL exceptions are logged and rethrown unchanged; any other exception
            // is rethrown as an SQLException carrying only its message, so its original type and
            // stack trace appear only in the log.
            _logger.error("WmProspectDictionary.getFieldFromDB() - " + x, x);
            throw x;
        } catch (SQLException x) {
            _logger.error("WmProspectDictionary.getFieldFromDB() - " + x, x);
            throw x;
        } catch (Exception x) {
            _logger.error("WmProspectDictionary.getFieldFromDB() - " + x, x);
            throw new SQLException(x.getMessage());
        } finally {
            // Closes the result set and statement on success and on every exception path.
            WmSqlUtil.close(rs, stmt);
        }
        // Elapsed time is whole seconds by integer division, so a 2500 ms load is logged as 2s and
        // anything under one second as 0s.
        _logger.info(fieldCount + " expression fields loaded in "
                     + ((System.currentTimeMillis() - startTime) / 1000L) + "s");
    }


    /**
     * This overrides WmProspectDictionary so that calculated fields are
     * obtained from the cache rather than from the database
     * @param entity
     * @param fieldName
     * @return
     * @throws SQLException
     * @throws WmDictionaryException 
     */
    public WmField getFieldFromDB(WmEntity entity, String fieldName) throws SQLException, WmDictionaryException {
        // Never queries the database: the entity name and field name pair is looked up in the map
        // filled at construction, so fields added to the database afterwards, and E type fields,
        // return null.
        return (WmField)fieldCache.get(new Pair(entity.entityName(), fieldName));
    }

    /**
     * Creates a calculated field; fields with a vendor are wrapped in a group field
     * @param entityName
     * @param vendor
     * @param calcSource
     * @param fieldType
     * @param dataType
     * @param entityAggregator
     * @param fieldName
     * @param fieldId
     * @return
     * @throws WmDictionaryException 
     */
    public WmCalcField getWmCalcField(String entityName, int vendor, String calcSource, String fieldType,
            String dataType, String entityAggregator, String fieldName, int fieldId) throws WmDictionaryException
    {
        WmCalcField cf;
        WmEntity entity = findEntity(entityName);

        // Type U gives a UDC field and any other type a plain calculated field; both take the
        // aggregation type made from entityAggregator and the given vendor.
        if ("U".equals(fieldType))
        {
            cf = new WmUDCField(fieldName, entity, calcSource,
                    AggregationType.make(entityAggregator), vendor);
        }
        else
        {
            cf = new WmCalcField(fieldName, entity, calcSource,
                    AggregationType.make(entityAggregator), vendor);
        }

        cf.setFieldId(fieldId);
        cf.setDataType(dataType);
        
        // Vendor 0 registers the field directly on the entity and returns it. Any other vendor
        // registers the calculation through addCalc, wraps it in a group field built on the
        // entity's vendor id field, and adds both the group and its vendor field to the entity;
        // callers get the group back.
        if (vendor == 0) {
            addField(entity, cf);
            return cf;
        }

        addCalc(cf);
        final WmGroupField g = new WmGroupField(fieldName, getVendorIdField(entity),
                                          new WmCalcField[] { cf });
        entity.addField(g);
        entity.addField(g.getVendorField());
        return g;
    }

}
