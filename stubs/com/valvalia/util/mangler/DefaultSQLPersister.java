package com.valvalia.util.mangler;

import com.watchmark.common.util.WmSqlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/** Stand-in for the mangler's database store: aliases are rows of wm_column_alias. */
public class DefaultSQLPersister implements ManglingPersister {

  private final Connection conn;

  public DefaultSQLPersister(Connection conn) {
    this.conn = conn;
  }

  public Map load(String context) throws PersistenceException {
    PreparedStatement s = null;
    ResultSet r = null;
    try {
      s = conn.prepareStatement("SELECT full_name, column_alias FROM wm_column_alias WHERE context = ?");
      s.setString(1, context);
      r = s.executeQuery();
      Map aliases = new HashMap();
      while (r.next()) {
        aliases.put(r.getString(1), r.getString(2));
      }
      return aliases;
    } catch (SQLException e) {
      throw new PersistenceException("Cannot load column aliases of " + context + ": " + e.getMessage(), e);
    } finally {
      WmSqlUtil.close(r, s);
    }
  }
}
