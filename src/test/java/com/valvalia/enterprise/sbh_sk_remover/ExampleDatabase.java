package com.valvalia.enterprise.sbh_sk_remover;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicInteger;

import org.h2.tools.RunScript;

/** The tests' data: stubs/schema.sql and the README's example dictionary in a new H2 database. */
public class ExampleDatabase {

  /**
   * Scripts and example files resolve against basedir, or against the working directory when it is
   * unset.
   */
  public static final File ROOT = new File(System.getProperty("basedir", "."));

  /**
   * A new database name per call, so tests never share or see each other's rows.
   */
  private static final AtomicInteger COUNT = new AtomicInteger();

  /** A new in-memory database with the example and then the given statements; returns its URL. */
  public static String create(String... statements) throws Exception {
    // DB_CLOSE_DELAY=-1 keeps the database after this connection closes, so the tasks can open it
    // by URL later.
    String url = "jdbc:h2:mem:example" + COUNT.incrementAndGet() + ";DB_CLOSE_DELAY=-1";
    load(url, statements);
    return url;
  }

  public static void load(String url, String... statements) throws Exception {
    try (Connection conn = DriverManager.getConnection(url);
         Statement s = conn.createStatement()) {
      // The schema goes first because the dictionary inserts into its tables.
      for (String script : new String[] {"stubs/schema.sql", "example/dictionary.sql"}) {
        try (Reader in = new FileReader(new File(ROOT, script))) {
          RunScript.execute(conn, in);
        }
      }
      // These run after the example, so they can add to it or delete from it.
      for (String statement : statements) {
        s.execute(statement);
      }
    }
  }
}
