package com.valvalia.enterprise.sbh_sk_remover.model.tasks;

import com.comnitel.config.ConfigurationManagerFactory;
import com.comnitel.config.spi.ConfigurationManager;
import com.comnitel.config.url.URLPropertiesConfiguration;
import com.comnitel.log.manager.LoggingManager;
import com.valvalia.enterprise.sbh.SBHSession;
import com.valvalia.enterprise.sbh.model.SBHXMLModelHandler;
import com.valvalia.enterprise.sbh.model.tasks.StoredBusyHourTask;
import com.valvalia.enterprise.sbh.util.FileUtil;
import com.valvalia.enterprise.sbh.util.SBHModelException;
import com.valvalia.enterprise.sbh_sk_remover.model.SBHSecKeyModelHelper;
import com.valvalia.sbh.BusyHourDefinition;
import com.valvalia.sbh.BusyHourDefinitionList;
import com.watchmark.common.logging.LogHelper;
import com.watchmark.common.util.WmSqlUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import oracle.jdbc.pool.OracleDataSource;

import org.apache.log4j.Logger;
import org.apache.log4j.varia.NullAppender;
import org.apache.tools.ant.BuildException;

/**
 * Task to clean up provisioned definitions.
 * This task loops through all provisioned definitions and deletes those
 * with a secondary key determiner. It then removes all other secondary key
 * fields and updates those provisioned instances. The original definitions
 * and the updated definitions are each written to file.
 */
public class RemoveSecKeyProvisionedTask extends StoredBusyHourTask {

  private static final Logger _logger = LogHelper.getLogger(RemoveSecKeyProvisionedTask.class);

  protected static final String BACKUP_FILE_NAME ="InstalledBusyHourInstance.xml";
  protected static final String UPDATED_FILE_NAME = "InstalledBusyHourInstance_9.2enabled.xml";
  
  private String dbConnection = null;
  private String wmcRoot = null;
  private OracleDataSource dataSource = null;
  private SBHSecKeyModelHelper sbhSecKeyModelHelper = null; 
  private SBHXMLModelHandler xmlHandler = null;

  /**
   * Constructor. Sets up log4J so that logging data is forwarded to the
   * configured logging manager.
   */
  public RemoveSecKeyProvisionedTask() {
    // add a null appender to the root logger
    Logger.getRootLogger().addAppender(new NullAppender());
    // ensure log4J does not propogate up to parent 
    Logger.getRootLogger().setAdditivity(false);
    // Forward all logging data to the configured logging manager.    
    Logger.getLogger("com").addAppender(LoggingManager.getLoggingManager().getLog4JAppender());
    Logger.getLogger("org").addAppender(LoggingManager.getLoggingManager().getLog4JAppender());
  }

  /**
   * Get xml handler to map to and from XML
   *
   */
  public void init() {
    // init must run before execute, because execute uses xmlHandler to write both files.
    xmlHandler = new SBHXMLModelHandler(BusyHourDefinitionList.class);
  }

  /**
   * Removes secondary key fields from the provisioned SBH definitions.
   */
  public void execute() {
    log("Starting remove of secondary key fields from provisioned SBH definitions");
    _logger.info("Starting remove of secondary key fields from provisioned SBH definitions");
    
    Connection conn = null;
    try {

      _logger.info("Getting DB connection...");
      conn = getConnection();
      _logger.info("Connected");

      sbhSecKeyModelHelper = new SBHSecKeyModelHelper(conn);

      _logger.info("Getting EJB connection...");
      SBHSession session = getSBHSession();
      _logger.info("Connected");

      _logger.info("Retrieving provisioned SBH Definitions...");
      // The value 1 and the "%" pattern are passed as they stand. The same 1 is used for the
      // delete and update calls below.
      BusyHourDefinitionList busyHourDefList = session.listSBH(1, "%");
      _logger.info("Provisioned SBH Definitions retrieved");

      // updated busy hour definitions list 
      BusyHourDefinitionList updatedBusyHourDefList = null;
      BusyHourDefinitionList updatedBusyHourDefListWhereSecKeysRemoved = null;
      // busy hour definitions to delete
      ArrayList busyHourDefsForDeletion = null;
      ArrayList busyHourDefsWhereSecKeysRemoved = null;

      if (busyHourDefList != null && busyHourDefList.getBusyHourDefinitionCount() > 0) {

        _logger.info("Processing " + busyHourDefList.getBusyHourDefinitionCount() + " SBH Definitions...");

        // write provisioned def to a file before any thing else
        String provisionedXMLAsString = xmlHandler.modelToString(busyHourDefList);
        // The original definitions are written before any delete or update. This keeps a copy of
        // the starting state if a later step fails partway through.
        backupFileIfExists(BACKUP_FILE_NAME);
        FileUtil.stringToFile(provisionedXMLAsString, BACKUP_FILE_NAME);

        // init lists for processing
        updatedBusyHourDefList = new BusyHourDefinitionList();
        updatedBusyHourDefListWhereSecKeysRemoved = new BusyHourDefinitionList();
        busyHourDefsForDeletion = new ArrayList();
        busyHourDefsWhereSecKeysRemoved = new ArrayList();

        Enumeration busyHourDefListEnum = busyHourDefList.enumerateBusyHourDefinition();
        while (busyHourDefListEnum.hasMoreElements()) {
          BusyHourDefinition busyHourDef = (BusyHourDefinition) busyHourDefListEnum.nextElement();

          // A definition with a secondary key determiner is only deleted. It is never also
          // stripped and updated, so each definition lands in exactly one of the three branches.
          if (sbhSecKeyModelHelper.hasSecKeyDeterminer(busyHourDef)) {
            // if it has a sec key determiner add it to the list of SBH defs to delete
            busyHourDefsForDeletion.add(busyHourDef);
          } else if (sbhSecKeyModelHelper.removeSecKeyFields(busyHourDef)) {
            // try and remove the sec key fields and add it to the list of SBH 
            // definitions to update (because it has had sec key fields removed
            // and not deleted because there is no sec key determiner
            busyHourDefsWhereSecKeysRemoved.add(busyHourDef);
            // The same definition object goes into both lists. The full list is written to file,
            // and the sec-key-only list is the one sent to the session for update.
            updatedBusyHourDefList.addBusyHourDefinition(busyHourDef);
            updatedBusyHourDefListWhereSecKeysRemoved.addBusyHourDefinition(busyHourDef);
          } else {
            // do nothing except add provisioned SBH def to the updated list
            // which will eventually be written out to file
            // SBH definition had no sec key fields set
            updatedBusyHourDefList.addBusyHourDefinition(busyHourDef);
          }
        }

        // delete and update SBH definitions where necessary
        if (busyHourDefsForDeletion.size() > 0 || busyHourDefsWhereSecKeysRemoved.size() > 0) {
          // delete busy hour definitions
          for (int i = 0, size = busyHourDefsForDeletion.size(); i < size; i++) {
            BusyHourDefinition def = 
                (BusyHourDefinition) busyHourDefsForDeletion.get(i);
            _logger.info("Deleting SBH Definition " + def.getName() + "...");
            // A failed delete is logged and stops the task, so the definition is never reported as
            // removed. The original definitions have already been written to file.
            try {
              session.deleteSBH(1, def.getName());
              _logger.info("SBH Definition " + def.getName() + " deleted");
            } catch (Exception e) {
              _logger.error("Failed to delete SBH Definition " + def.getName() + "\n" + e.getMessage());
              throw new BuildException("Failed to delete SBH Definition " + def.getName() + "\n" + e.getMessage());
            }
          }

          // update busy hour definitions
          if (updatedBusyHourDefListWhereSecKeysRemoved.getBusyHourDefinitionCount() > 0) {
            _logger.info("Updating " + updatedBusyHourDefListWhereSecKeysRemoved.getBusyHourDefinitionCount() + " provisioned SBH Definitions...");
            try {
              // This is a single batch update of only the changed definitions. A model exception
              // here is logged as a warning, and the task still writes the output file and
              // finishes.
              session.updateSBH(1, updatedBusyHourDefListWhereSecKeysRemoved, "sbh_sk_remover");
              _logger.info("Update of provisioned SBH Definitions complete");
            } catch (SBHModelException sme) {
              _logger.warn("Update of provisioned SBH Definitions completed with errors:\n"
                           + sme.getLocalizedMessage());
            }
          } else {
            _logger.info("No SBH Definitions where secondary keys removed to be updated");
          }

          // write updates definitions to a file
          backupFileIfExists(UPDATED_FILE_NAME);
          // When every definition was deleted, the updated list is empty and no file is written.
          // The backup rename above has already moved any older file of that name aside.
          String updatedXMLAsString = "";
          if (updatedBusyHourDefList.getBusyHourDefinitionCount() > 0) {
            updatedXMLAsString = xmlHandler.modelToString(updatedBusyHourDefList);
            FileUtil.stringToFile(updatedXMLAsString, UPDATED_FILE_NAME);
          }

          //
          // Write information to logs and back to standard output
          //
          if (busyHourDefsForDeletion.size() > 0) {
            log("\nThe following SBH Definitions were removed:\n"
                + busyHourDefListToFormattedNameString(busyHourDefsForDeletion) + "\n\n");
            _logger.info("The following SBH Definitions were removed:\n"
                               + busyHourDefListToFormattedNameString(busyHourDefsForDeletion) + "\n");
          }
          
          if (busyHourDefsWhereSecKeysRemoved.size() > 0) {          
          log("\nThe following SBH Definitions had secondary key value fields removed:\n"
              + busyHourDefListToFormattedNameString(busyHourDefsWhereSecKeysRemoved) + "\n\n");
          _logger.info("The following SBH Definitions had secondary key value fields removed:\n"
              + busyHourDefListToFormattedNameString(busyHourDefsWhereSecKeysRemoved) + "\n");
          }
          
          log("Original SBH definitions backed up to file " + BACKUP_FILE_NAME);
          _logger.info("Original SBH definitions backed up to file " + BACKUP_FILE_NAME);
          if (updatedBusyHourDefList.getBusyHourDefinitionCount() > 0) {
            log("Updated SBH definitions written to file " + UPDATED_FILE_NAME);
            _logger.info("Updated SBH definitions written to file " + UPDATED_FILE_NAME);
          } else {
            log("No output file generated as all SBH definitions were removed");
            _logger.info("No output file generated as all SBH definitions were removed");
          }
        } else {
          // do nothing, no SBH definitions where modified 
          log("Provisioned SBH Definitions do not contain any secondary key fields");
        }
      } else {
        // do nothing, no SBH definitions to process
        _logger.info("There are no SBH Definitions provisioned");
        log("There are no SBH Definitions provisioned");
      }

      File logFile = null;
      // This only builds the log path shown to the user. Without wmcRoot, the path is relative to
      // the working directory.
      if (wmcRoot != null) {
        File rootFile = new File(wmcRoot);
        logFile = new File(rootFile, "logs");
        logFile = new File(logFile, "sbh_sk_remover");
        logFile = new File(logFile, "sbh_sk_remover-server.log");
      } else {
        logFile = new File("logs/sbh_sk_remover/sbh_sk_remover-server.log");
      }
      log("\nPlease see log " + logFile.getPath() + " for more detail");
    } catch (Exception e) {
      log("Error occurred [" + e.getMessage() + "]");
      throw new BuildException("Error occurred [" + e.getMessage() + "]");
    } finally {
      // This is reached on both success and failure. conn is null if the connection was never
      // obtained.
      WmSqlUtil.closeConnection(conn);
    }
  }

  /**
   * Utility to rename a file depending on whether it exists or not.
   * <p>
   * If the file exists a counter starting index number is added to the new
   * filename to ensure that it is both unique and well ordered starting at zero.
   */
  protected void backupFileIfExists(String inputFileName) {
    if (inputFileName == null || inputFileName.length() == 0) {
      return;
    }

    File file = new File(inputFileName);
    File backupFile = file;
    int i = 0;
    while (backupFile.exists()) {
      // Probe name.0, name.1, and so on until a free name turns up, so that older backups are
      // never overwritten. If "f.xml" and "f.xml.0" both exist, the existing file is renamed to
      // "f.xml.1".
      backupFile = new File(file.getParent(), file.getName() + "." + i);
      i++;
    }
    // The loop never ran when the file does not exist, so nothing is renamed. A rename that fails
    // stops the task, so the next write never replaces the file.
    if (!backupFile.equals(file) && !file.renameTo(backupFile)) {
      throw new BuildException("Unable to back up file " + file.getPath() + " to " + backupFile.getPath());
    }
  }

  /**
   * Utility to get a list of busy hour names in a formatted string.
   */
  protected static String busyHourDefListToFormattedNameString(List list) {
    if (list == null || list.isEmpty()) {
      return "";
    }

    StringBuffer sb = new StringBuffer();

    for (int i = 0, size = list.size(); i < size; i++) {
      // Each name goes on its own tab-indented line, for example "\tdefA\n\tdefB\n". An empty or
      // null list gives an empty string.
      sb.append("\t" + ((BusyHourDefinition) list.get(i)).getName() + "\n");
    }
    return sb.toString();
  }

  /**
   * Setter used by ant task to set dbconnection argument.
   * @param dbConnection dbconnection
   */
  public void setDbConnection(String dbConnection) {
    this.dbConnection = dbConnection;
  }

  /**
   * Setter used by ant task to set wmc root argument.
   * @param wmcRoot wmc root
   */
  public void setWmcRoot(String wmcRoot) {
    this.wmcRoot = wmcRoot;
  }

  /**
   * Utility to get a DB connection. 
   * 
   * @return Connection
   */
  public Connection getConnection() {
    Connection connection = null;
    try {
      setupDataSource();
      // SQL errors are wrapped in a BuildException, so callers only ever see build failures.
      connection = dataSource.getConnection();
    } catch (SQLException ex) {
      throw new BuildException("Unable to get a DB connection: " + ex.getMessage());
    }
    return connection;
  }

  /**
   * Setup the DB DataSource.
   * 
   * @throws SQLException
   */
  private void setupDataSource() throws SQLException {
    // The data source is created once and reused on later calls, so changing dbConnection after
    // the first call has no effect.
    if (dataSource != null) {
      return;
    }

    Properties props = null;
    ConfigurationManager cm = ConfigurationManagerFactory.getInstance();
    URLPropertiesConfiguration conf = null;

    String url = null;
    String user = null;
    String password = null;

    // allow a full JDBC url instead of requiring a dbconnection
    if (dbConnection.startsWith("jdbc:")) {
      url = dbConnection;
    } else {
      // assume it is a dbconnection
      try {
        conf = (URLPropertiesConfiguration) cm.lookup("dbconnection", dbConnection);
        props = conf.getProperties();
      } catch (Exception e) {
        throw new BuildException("Error accessing dbconnection \"" + dbConnection + "\"", e);
      }

      // This is reached only if the lookup returned null without throwing. A failure while reading
      // the properties has already been reported by the catch above.
      if (conf == null) {
        throw new BuildException("Could not find dbconnection \"" + dbConnection + "\"");
      }

      // The JDBC thin connection url is in the format:
      // jdbc:oracle:thin:@machine:1521:database
      url = "jdbc:oracle:thin:@" + props.getProperty("com.comnitel.dbconnection.host", "")
        + ":" + props.getProperty("com.comnitel.dbconnection.port", "")
        + ":" + props.getProperty("com.comnitel.dbconnection.sid", "");

      user = props.getProperty("com.comnitel.dbconnection.user", "");
      password = props.getProperty("com.comnitel.dbconnection.password", "");
    }

    dataSource = new OracleDataSource();
    dataSource.setURL(url);
    if (user != null) {
      dataSource.setUser(user);
    }
    if (password != null) {
      dataSource.setPassword(password);
    }
  }
}
