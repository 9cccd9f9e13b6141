/*
 * Builds WmProspectDictionaryExt from new example databases and checks two rules of its load: a
 * field found in several rows gets the file types of all of them, and a field of an unknown type
 * makes the constructor throw.
 */
package com.valvalia.enterprise.sbh_sk_remover.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valvalia.enterprise.sbh_sk_remover.ExampleDatabase;
import com.watchmark.common.expressions.WmDictionaryException;
import com.watchmark.common.expressions.WmStoredField;

import java.sql.Connection;
import java.util.Arrays;
import java.util.HashSet;

import oracle.jdbc.pool.OracleDataSource;

import org.junit.Test;

/** The dictionary field cache. */
public class WmProspectDictionaryExtTest {

  /**
   * The given statements run after the example scripts, so a test can add or delete rows before
   * the dictionary is loaded.
   */
  private static Connection connect(String... statements) throws Exception {
    OracleDataSource dataSource = new OracleDataSource();
    dataSource.setURL(ExampleDatabase.create(statements));
    return dataSource.getConnection();
  }

  @Test
  public void repeatedRowsAddTheirFileTypes() throws Exception {
    try (Connection conn = connect()) {
      WmProspectDictionaryExt dictionary = new WmProspectDictionaryExt(conn);
      WmStoredField calls = (WmStoredField) dictionary.getFieldFromDB(dictionary.findEntity("CELL"), "CALLS");
      // CALLS has rows for two file types; both sides are turned into sets so that neither order
      // nor repeats affect the check.
      assertEquals(new HashSet(Arrays.asList("CELL_15MIN", "CELL_HOURLY")), new HashSet(calls.getFileTypes()));
    }
  }

  @Test
  public void unknownFieldTypeAbortsTheLoad() throws Exception {
    // The inserted field has type X; the test checks only that the message contains
    // unrecognized_type. The connection is closed before the catch block runs.
    try (Connection conn = connect("INSERT INTO wmd_dict_field VALUES (1, 'ODD', 99, 'X', 'NUMBER', NULL, NULL, 'SUM')")) {
      new WmProspectDictionaryExt(conn);
      fail("loaded a field of type X");
    } catch (WmDictionaryException e) {
      assertTrue(e.getMessage().contains("unrecognized_type"));
    }
  }
}
