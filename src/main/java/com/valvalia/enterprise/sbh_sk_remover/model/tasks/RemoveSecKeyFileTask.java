/*
 * Ant task that strips secondary key information from a busy hour definition XML file. execute
 * opens a database connection and builds an SBHSecKeyModelHelper on it. It then parses the file
 * with the handler created in init and sorts each definition: those with a secondary key
 * determiner are dropped, and the others have secondary key value fields removed or are kept as
 * they are. If anything changed, the original file is renamed to a backup name and the remaining
 * definitions are written back under the original name. The file, connection, install root and
 * backup suffix come from the setters, and the data source is built once and then reused.
 */
package com.valvalia.enterprise.sbh_sk_remover.model.tasks;

import com.comnitel.config.ConfigurationManagerFactory;
import com.comnitel.config.spi.ConfigurationManager;
import com.comnitel.config.url.URLPropertiesConfiguration;
import com.comnitel.log.manager.LoggingManager;
import com.valvalia.enterprise.sbh.model.SBHXMLModelHandler;
import com.valvalia.enterprise.sbh.model.tasks.StoredBusyHourTask;
import com.valvalia.enterprise.sbh.util.FileUtil;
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
import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.ValidationException;

public class RemoveSecKeyFileTask extends StoredBusyHourTask {
    private static final Logger _logger = LogHelper.getLogger(RemoveSecKeyFileTask.class);
    
    private String fileName = null;
    /**
     * Either a full JDBC URL, used as is, or the name of a dbconnection configuration that
     * setupDataSource resolves to an Oracle thin URL with user and password.
     */
    private String dbConnection = null;
    /**
     * Root under which logs/sbh_sk_remover/sbh_sk_remover-server.log is reported at the end; when
     * null the same relative path is reported.
     */
    private String wmcRoot = null;
    /**
     * Inserted before the last extension of the input name to form the backup name.
     */
    private String backupFileNameSuffix = "_original";
    
    /**
     * Built on first use by setupDataSource and reused by every later getConnection call.
     */
    private OracleDataSource dataSource = null;
    private SBHSecKeyModelHelper sbhSecKeyModelHelper = null;
    private SBHXMLModelHandler xmlHandler = null;

    public RemoveSecKeyFileTask() {
        super();
        Logger.getRootLogger().addAppender(new NullAppender());
        Logger.getRootLogger().setAdditivity(false);

        // Messages from loggers under com and org go to the appender supplied by LoggingManager,
        // while the root logger only gets a NullAppender.
        Logger.getLogger("com").addAppender(LoggingManager.getLoggingManager().getLog4JAppender());
        Logger.getLogger("org").addAppender(LoggingManager.getLoggingManager().getLog4JAppender());
    }
    
    public void init() {
        // execute parses and writes through this handler, so init must have run before execute;
        // the cast to BusyHourDefinitionList in execute relies on the handler being bound to that
        // class.
        xmlHandler = new SBHXMLModelHandler(BusyHourDefinitionList.class);
    }
    
    public void execute() {
        // A null file name becomes an empty path here so the checks below can run; the name itself
        // is rejected later inside the try. These checks only write a message, and the task
        // carries on either way.
        File file = new File(fileName == null ? "" : fileName);
        if(!file.exists() || !file.canRead())
            log("File " + file.getPath() + " cannot be read");
        if(!file.canWrite())
            log("File " + file.getPath() + " must be writeable");
        log("Starting remove of secondary key fields from file " + file.getPath());
        _logger.info("Starting remove of secondary key fields from file " + file.getPath());
        // Create database connection
        Connection conn = null;
       
        try {
            // The connection is opened first so the helper can be built on it; the finally block
            // closes it on every path, including the early return for an empty file.
            conn = getConnection();
            sbhSecKeyModelHelper = new SBHSecKeyModelHelper(conn);
            
            // Step 1 Read in the file
            // Parse it as XML and validate it as a busy hour definition list; fail otherwise.
            if (fileName == null || fileName.length() <= 0) {
                throw new BuildException("Please specify a file");
            }
            String xmlAsString = FileUtil.fileToString(fileName);
            BusyHourDefinitionList busyHourDefList = null;
            if (xmlAsString == null || xmlAsString.trim().length() == 0) {
                // Empty file
                log("File " + file.getPath() + " is empty");
                // An empty or whitespace-only file is left untouched, and the log file message at
                // the end is skipped.
                return;
            }
            // Parse and validation failures become BuildExceptions naming the file; the outer
            // catch wraps them again, so the caller sees the message inside "Error occurred
            // [...]".
            try {
                busyHourDefList = (BusyHourDefinitionList) xmlHandler.stringToModel(xmlAsString);
            } catch (MarshalException e) {
                _logger.error("Failed to parse XML content from file " + fileName + "\n" + e.getMessage(), e);
                throw new BuildException("Failed to parse XML content from file " + fileName + "\n" + e.getMessage());
            } catch (ValidationException e) {
                _logger.error("Failed to validate XML content from file " + fileName + "\n" + e.getMessage(), e);
                throw new BuildException("Failed to validate XML content from file " + fileName + "\n" + e.getMessage());
            } catch (Exception e) {
                _logger.error("Failed to read file " + fileName + "\n" + e.getMessage(), e);
                throw new BuildException("Failed to read file " + fileName + "\n" + e.getMessage());
            }
            
            // Step 2 Set up the lists needed to keep track of changes and check if secondary key fields exist
            BusyHourDefinitionList updatedBusyHourDefList = null;
            ArrayList busyHourDefsForDeletion = null;
            ArrayList busyHourDefsWhereSecKeysRemoved = null;
            
            // With no definitions the three lists stay null, which the outcome check below treats
            // as nothing to do.
            if (busyHourDefList.getBusyHourDefinitionCount() > 0) {
                updatedBusyHourDefList = new BusyHourDefinitionList();
                busyHourDefsForDeletion = new ArrayList();
                busyHourDefsWhereSecKeysRemoved = new ArrayList();
                
                for (Enumeration busyHourDefListEnum = busyHourDefList.enumerateBusyHourDefinition(); busyHourDefListEnum.hasMoreElements();) {
                    // Each definition lands in one outcome: dropped, kept after removeSecKeyFields
                    // returned true (also recorded for reporting), or kept unchanged. For example
                    // three definitions, one with a determiner, one with secondary key value
                    // fields and one with neither, give one deletion, one removal and an updated
                    // list of two.
                    BusyHourDefinition busyHourDef = (BusyHourDefinition) busyHourDefListEnum.nextElement();
                    
                    // Definitions using a secondary key determiner are removed entirely
                    if (sbhSecKeyModelHelper.hasSecKeyDeterminer(busyHourDef)) {
                        busyHourDefsForDeletion.add(busyHourDef);
                    } else {
                        // Remove any secondary key values fields if present
                        if(sbhSecKeyModelHelper.removeSecKeyFields(busyHourDef)) {
                            busyHourDefsWhereSecKeysRemoved.add(busyHourDef);
                            updatedBusyHourDefList.addBusyHourDefinition(busyHourDef);
                        } else { // no secondary key value fields, so keep it unchanged
                            updatedBusyHourDefList.addBusyHourDefinition(busyHourDef);
                        }
                    }  
                }
            }
            
            // Step 3 A various outcomes are possible:
            // 1) If no secondary key information contained in any of the busy hour definitions in the input file, just
            //    notify the user
            // 2) If some or all busy hour definitions contained secondary key info, create backup file
            // 3) Write out remaining busy hour definitions to an XML file with the original name (exc backup suffix)
            // 4) Notify users of busy hour definitions that were removed
            // 5) Notify users of busy hour definitions where secondary key info was removed
            if (busyHourDefsForDeletion == null
                    || (busyHourDefsForDeletion.size() <= 0 && busyHourDefsWhereSecKeysRemoved.size() <= 0)) {
                // Nothing is renamed or rewritten when no definition was dropped or changed.
                _logger.info("Input file " + fileName + " does not contain any secondary key fields.");
                log("Input file " + fileName + " does not contain any secondary key fields.");
            } else {
                // The backup lives in the same directory as the original; with the default suffix
                // defs.xml becomes defs_original.xml.
                String backupFileName = getBackupFileName(file.getName());
                File backupFile = new File(file.getParentFile(),backupFileName);
                // If the rename fails, the task stops before the original is overwritten below.
                if (!file.renameTo(backupFile)) {
                    throw new BuildException("Unable to back up file " + file.getPath() + " to " + backupFile.getPath());
                }
                
                String updatedXMLAsString = null;
                // When every definition was dropped nothing is written, so after the rename only
                // the backup exists and no file remains at the original path.
                if (updatedBusyHourDefList.getBusyHourDefinitionCount() > 0) {
                    updatedXMLAsString = xmlHandler.modelToString(updatedBusyHourDefList);    
                    FileUtil.stringToFile(updatedXMLAsString, fileName);
                }
                
                if(busyHourDefsForDeletion.size() > 0) {
                    log("\nThe following SBH Definitions were removed:\n" + busyHourDefListToFormattedNameString(busyHourDefsForDeletion) + "\n\n");
                    _logger.info("The following SBH Definitions were removed:\n" + busyHourDefListToFormattedNameString(busyHourDefsForDeletion) + "\n");
                }
                if (busyHourDefsWhereSecKeysRemoved.size() > 0) {
                    log("\nThe following SBH Definitions had secondary key value fields removed:\n" + busyHourDefListToFormattedNameString(busyHourDefsWhereSecKeysRemoved) + "\n\n");
                    _logger.info("The following SBH Definitions had secondary key value fields removed:\n" + busyHourDefListToFormattedNameString(busyHourDefsWhereSecKeysRemoved) + "\n");
                }
                log("Input file " + fileName + " has been backed up to " + backupFileName);
                _logger.info("Input file " + fileName + " has been backed up to " + backupFileName);
                if (updatedBusyHourDefList.getBusyHourDefinitionCount() > 0) {
                    log("Updated SBH definitions written to file " + fileName);
                    _logger.info("Updated SBH definitions written to file " + fileName);
                } else {
                    log("No output file generated as all SBH definitions were removed");
                    _logger.info("No output file generated as all SBH definitions were removed");
                }
            }
            // The log path is only reported, never created: with wmcRoot /opt/wm it reads
            // /opt/wm/logs/sbh_sk_remover/sbh_sk_remover-server.log, otherwise it is relative to
            // the working directory.
            File logFile = null;
            if (wmcRoot != null) {
                File rootFile = new File(wmcRoot);
                logFile = new File(rootFile,"logs");
                logFile = new File(logFile,"sbh_sk_remover");
                logFile = new File(logFile,"sbh_sk_remover-server.log");
            } else {
                logFile = new File("logs/sbh_sk_remover/sbh_sk_remover-server.log");
            }
            log("\nPlease see log " + logFile.getPath() + " for more detail");
        } catch (Exception e) {
            // Every exception from the try, including BuildExceptions raised above, is reported
            // and rethrown as a new BuildException holding only the message, so the original cause
            // is not attached.
            log("Error occurred [" + e.getMessage() + "]");
            throw new BuildException("Error occurred [" + e.getMessage() + "]");
        } finally {
            WmSqlUtil.closeConnection(conn);
        }        
    }
    
    /**
     * Inserts the suffix before the last dot: "a.b.xml" gives "a.b_original.xml", a name without a
     * dot gets the suffix appended, and null or empty names come back unchanged.
     */
    protected String getBackupFileName(String inputFileName) {
        if (inputFileName == null || inputFileName.length() == 0) {
            return inputFileName;
        }
        int extIdx = inputFileName.lastIndexOf('.');
        if (extIdx != -1) {
            return inputFileName.substring(0,extIdx) + backupFileNameSuffix + inputFileName.substring(extIdx);
        } else {
            return inputFileName + backupFileNameSuffix;
        }
    }
    
    /**
     * Lists names one per line with a leading tab, so definitions A and B give "\tA\n\tB\n"; a
     * null or empty list gives an empty string.
     */
    protected static String busyHourDefListToFormattedNameString(List list) {
        if (list == null || list.isEmpty()) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        final int size = list.size();
        for (int i = 0; i < size; i++) {
            sb.append("\t").append(((BusyHourDefinition) list.get(i)).getName()).append("\n");
        }
        return sb.toString();
    }

    public void setDbConnection(String dbConnection) {
        this.dbConnection = dbConnection;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setWmcRoot(String wmcRoot) {
        this.wmcRoot = wmcRoot;
    }

    public void setBackupFileNameSuffix(String backupFileNameSuffix) {
        this.backupFileNameSuffix = backupFileNameSuffix;
    }
    
    /**
     * SQL failures from building the data source or connecting surface as BuildException; the
     * connection is handed to the caller, and execute closes it.
     */
    public Connection getConnection() {
        Connection connection = null;
        try {
            setupDataSource();
            connection = dataSource.getConnection();
        } catch (SQLException ex) {
            throw new BuildException("Unable to get a DB connection: "
                    + ex.getMessage());
        }
        return connection;
    }
    
    private void setupDataSource() throws SQLException {
        // Returns at once once a data source exists, so changes to dbConnection after the first
        // connection have no effect.
        if (dataSource != null) {
            return;
        }

        String url = null;
        String user = null;
        String password = null;
        Properties props = null;

        ConfigurationManager cm = ConfigurationManagerFactory.getInstance();

        URLPropertiesConfiguration conf = null;

        // A value starting with jdbc: is used as the URL directly, and user and password stay null
        // so neither is set on the data source.
        if (dbConnection.startsWith("jdbc:")) {
            url = dbConnection;
        } else {
            try {
                // Lookup errors are wrapped in a BuildException naming the connection, and a null
                // configuration is reported as not found.
                conf = (URLPropertiesConfiguration) cm.lookup("dbconnection",
                        dbConnection);
                props = conf.getProperties();
            } catch (Exception e) {
                throw new BuildException("Error accessing dbconnection \""
                        + dbConnection + "\"", e);
            }

            if (conf == null) {
                throw new BuildException("Could not find dbconnection \""
                        + dbConnection + "\"");
            }

            // Builds an Oracle thin URL of the form host:port:sid; host dbhost, port 1521 and sid
            // SID1 give jdbc:oracle:thin:@dbhost:1521:SID1, and missing properties become empty
            // parts such as @dbhost::SID1.
            url = "jdbc:oracle:thin:@"
                    + props.getProperty("com.comnitel.dbconnection.host", "")
                    + ":"
                    + props.getProperty("com.comnitel.dbconnection.port", "")
                    + ":"
                    + props.getProperty("com.comnitel.dbconnection.sid", "");

            user = props.getProperty("com.comnitel.dbconnection.user", "");
            password = props
                    .getProperty("com.comnitel.dbconnection.password", "");
        }

        dataSource = new OracleDataSource();
        dataSource.setURL(url);

        // User and password are null only on the jdbc: path; the configuration path supplies empty
        // strings when the properties are absent, and those are set.
        if (user != null) {
            dataSource.setUser(user);
        }
        if (password != null) {
            dataSource.setPassword(password);
        }
    }
}
