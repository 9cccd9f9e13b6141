/*
 * Checks SBHSecKeyModelHelper against a new copy of the example database for each test: which
 * determiner fields count as secondary key fields, and that removeSecKeyFields drops only such
 * value fields. Each test opens its own connection in connect, builds the helper on it and closes
 * it in close, so no state passes from one test to the next.
 */
package com.valvalia.enterprise.sbh_sk_remover.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valvalia.enterprise.sbh_sk_remover.ExampleDatabase;
import com.valvalia.sbh.BusyHourDefinition;
import com.valvalia.sbh.BusyHourDeterminer;
import com.valvalia.sbh.BusyHourValue;
import com.valvalia.sbh.BusyHourValues;

import java.sql.Connection;

import oracle.jdbc.pool.OracleDataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The rules that decide both jobs, on the example dictionary. */
public class SBHSecKeyModelHelperTest {

  private Connection conn;
  private SBHSecKeyModelHelper helper;

  @Before
  public void connect() throws Exception {
    OracleDataSource dataSource = new OracleDataSource();
    // ExampleDatabase.create numbers each in-memory database, for example example1 and then
    // example2, so every test starts from the unchanged example rows.
    dataSource.setURL(ExampleDatabase.create());
    conn = dataSource.getConnection();
    helper = new SBHSecKeyModelHelper(conn);
  }

  @After
  public void close() throws Exception {
    conn.close();
  }

  /**
   * Builds a definition named def whose focal entity, determiner and values are all on CELL; with
   * no value fields it still sets an empty BusyHourValues rather than none.
   */
  private static BusyHourDefinition definition(String determinerField, String... valueFields) {
    BusyHourDefinition def = new BusyHourDefinition();
    def.setName("def");
    def.setFocalEntity("CELL");
    BusyHourDeterminer determiner = new BusyHourDeterminer();
    determiner.setEntity("CELL");
    determiner.setFieldName(determinerField);
    def.setBusyHourDeterminer(determiner);
    BusyHourValues values = new BusyHourValues();
    for (String field : valueFields) {
      BusyHourValue value = new BusyHourValue();
      value.setEntity("CELL");
      value.setFieldName(field);
      values.addBusyHourValue(value);
    }
    def.setBusyHourValues(values);
    return def;
  }

  @Test
  public void determinerReadingASecondaryKeyTableIsFound() throws Exception {
    // The first three determiners each read secondary key data in a different way, as their
    // messages say; DROP_RATE is the case that must not match.
    assertTrue("peg", helper.hasSecKeyDeterminer(definition("CARRIER_CALLS_PEG")));
    assertTrue("vendor group", helper.hasSecKeyDeterminer(definition("VENDOR_CARRIER_CALLS")));
    assertTrue("KPI over pegs", helper.hasSecKeyDeterminer(definition("CARRIER_DROP_RATE")));
    assertFalse("ordinary KPI", helper.hasSecKeyDeterminer(definition("DROP_RATE")));
  }

  @Test
  public void onlySecondaryKeyValuesAreRemoved() throws Exception {
    // The determiner DROP_RATE is not a secondary key field, so only the values matter here:
    // CARRIER_DROP_RATE goes, and CALL_SHARE stays as the one value at index 0.
    BusyHourDefinition partly = definition("DROP_RATE", "CARRIER_DROP_RATE", "CALL_SHARE");
    assertTrue(helper.removeSecKeyFields(partly));
    assertEquals(1, partly.getBusyHourValues().getBusyHourValueCount());
    assertEquals("CALL_SHARE", partly.getBusyHourValues().getBusyHourValue(0).getFieldName());

    // When every value field is a secondary key field, the helper is expected to leave no
    // BusyHourValues at all, not an empty one.
    BusyHourDefinition all = definition("DROP_RATE", "CARRIER_DROPS_PEG", "VENDOR_CARRIER_CALLS");
    assertTrue(helper.removeSecKeyFields(all));
    assertNull(all.getBusyHourValues());
  }
}
