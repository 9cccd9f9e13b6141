package oracle.jdbc.pool;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for Oracle's JDBC data source (no Oracle server can be had): it opens the replacement
 * H2 database through DriverManager. A jdbc:oracle:thin:@host:port:sid URL goes to the H2 TCP
 * server at host:port, database sid; any other URL is opened as it is. On the connection it
 * returns, a query that uses Oracle's (+) outer-join operator is rewritten into ANSI joins before
 * H2 runs it.
 */
public class OracleDataSource {

  private static final Pattern THIN_URL = Pattern.compile("jdbc:oracle:thin:@([^:]*):([^:]*):(.*)");
  private static final Pattern SELECT = Pattern.compile("(?is)(.*?)\\bFROM\\b(.*?)\\bWHERE\\b(.*)");
  private static final Pattern OUTER_JOINED_COLUMN = Pattern.compile("(\\w+)\\.\\w+\\s*\\(\\+\\)");

  private String url;
  private String user;
  private String password;

  public OracleDataSource() throws SQLException {
  }

  public void setURL(String url) {
    this.url = url;
  }

  public void setUser(String user) {
    this.user = user;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public Connection getConnection() throws SQLException {
    Matcher thin = THIN_URL.matcher(url);
    String h2Url = thin.matches()
        ? "jdbc:h2:tcp://" + thin.group(1) + ":" + thin.group(2) + "/" + thin.group(3) : url;
    Properties info = new Properties();
    if (user != null) info.setProperty("user", user);
    if (password != null) info.setProperty("password", password);
    // Unlike Oracle's data source, which connects to an Oracle server through its own driver, this
    // one hands the URL and credentials to DriverManager, so an H2 driver must be registered
    // there.
    return (Connection) rewriting(DriverManager.getConnection(h2Url, info), Connection.class);
  }

  /** A proxy that rewrites the SQL handed to prepare and execute calls, and wraps new statements. */
  private static Object rewriting(Object target, Class type) {
    return Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, (proxy, method, args) -> {
      if (args != null && args.length > 0 && args[0] instanceof String
          && method.getName().matches("prepare.*|execute.*|addBatch")) {
        args[0] = toAnsiJoins((String) args[0]);
      }
      try {
        Object result = method.invoke(target, args);
        return method.getName().equals("createStatement") ? rewriting(result, Statement.class) : result;
      } catch (InvocationTargetException e) {
        throw e.getCause();
      }
    });
  }

  /**
   * The conditions that carry (+) on an alias become that table's LEFT JOIN ... ON, in FROM
   * order; the other tables are cross joined and the other conditions stay in WHERE.
   */
  static String toAnsiJoins(String sql) {
    Matcher select = SELECT.matcher(sql);
    if (!sql.contains("(+)") || !select.matches()) {
      return sql;
    }
    Map<String, List<String>> outerConditions = new LinkedHashMap<>();
    List<String> conditions = new ArrayList<>();
    for (String condition : select.group(3).trim().split("(?i)\\s+AND\\s+")) {
      Matcher outer = OUTER_JOINED_COLUMN.matcher(condition);
      if (outer.find()) {
        outerConditions.computeIfAbsent(outer.group(1).toLowerCase(), alias -> new ArrayList<>())
            .add(condition.replace("(+)", ""));
      } else {
        conditions.add(condition);
      }
    }
    StringBuilder from = new StringBuilder();
    for (String table : select.group(2).split(",")) {
      table = table.trim();
      List<String> on = outerConditions.get(table.replaceAll(".*\\s", "").toLowerCase());
      if (from.length() > 0) {
        from.append(on == null ? " CROSS JOIN " : " LEFT JOIN ");
      }
      from.append(table);
      if (on != null) {
        from.append(" ON ").append(String.join(" AND ", on));
      }
    }
    return select.group(1) + "FROM " + from + (conditions.isEmpty() ? "" : " WHERE " + String.join(" AND ", conditions));
  }
}
