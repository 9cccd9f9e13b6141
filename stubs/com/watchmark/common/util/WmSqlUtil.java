package com.watchmark.common.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/** Stand-in for the platform's JDBC helpers: null-safe quiet closing. */
public class WmSqlUtil {

  public static void close(Statement s, ResultSet r) {
    close(r, s);
  }

  public static void close(ResultSet r, Statement s) {
    try {
      if (r != null) r.close();
    } catch (SQLException e) {
      // nothing left to do with it
    }
    try {
      if (s != null) s.close();
    } catch (SQLException e) {
      // nothing left to do with it
    }
  }

  public static void closeConnection(Connection conn) {
    try {
      if (conn != null) conn.close();
    } catch (SQLException e) {
      // nothing left to do with it
    }
  }
}
