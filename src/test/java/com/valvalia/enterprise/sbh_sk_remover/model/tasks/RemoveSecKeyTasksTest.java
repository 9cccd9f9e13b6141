/*
 * Runs the file and provisioned targets of build.xml in an in-process Ant project against new
 * example databases, then checks the rewritten files, the backups, the logged summaries and the
 * failure messages. Inputs are copies of example/ files in a temporary folder, so the originals
 * stay untouched and serve as the expected backups. The provisioned task finds its session file
 * through the system property sbh.session.file, and one test reaches a TCP H2 server through a
 * named dbconnection file under com.comnitel.config.dir. System properties set here are not reset
 * after a test.
 */
package com.valvalia.enterprise.sbh_sk_remover.model.tasks;

import static com.valvalia.enterprise.sbh_sk_remover.ExampleDatabase.ROOT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valvalia.enterprise.sbh.SBHSession;
import com.valvalia.enterprise.sbh.util.SBHModelException;
import com.valvalia.enterprise.sbh_sk_remover.ExampleDatabase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.h2.tools.Server;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Both tasks run through build.xml, as a user runs them. */
public class RemoveSecKeyTasksTest {

  /**
   * JUnit makes a new temporary folder for each test and deletes it afterwards.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File copyExample(String name) throws Exception {
    File copy = new File(tmp.getRoot(), name);
    Files.copy(new File(ROOT, "example/" + name).toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
    return copy;
  }

  private static String read(File file) throws Exception {
    return new String(Files.readAllBytes(file.toPath()), "UTF-8");
  }

  /** Runs a target of build.xml with the given name=value properties; returns what the tasks logged. */
  private static String ant(String target, String... properties) {
    Project project = new Project();
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    DefaultLogger logger = new DefaultLogger();
    // Output and errors go to one buffer with autoflush, so the log holds both, in order.
    logger.setOutputPrintStream(new PrintStream(log, true));
    logger.setErrorPrintStream(new PrintStream(log, true));
    logger.setMessageOutputLevel(Project.MSG_INFO);
    // Emacs mode leaves out the task name prefix, so logged lines can be matched as plain text,
    // for example "were removed:\n\tCarrierBusyHour".
    logger.setEmacsMode(true);
    project.addBuildListener(logger);
    project.init();
    for (String property : properties) {
      // The limit of 2 keeps a value that holds '=' whole:
      // "dbConnection=jdbc:h2:mem:example3;DB_CLOSE_DELAY=-1" gives the name dbConnection and the
      // full URL.
      String[] nameValue = property.split("=", 2);
      // These are set as user properties before build.xml is read, so property defaults in the
      // build file cannot override them.
      project.setUserProperty(nameValue[0], nameValue[1]);
    }
    ProjectHelper.configureProject(project, new File(ROOT, "build.xml"));
    project.executeTarget(target);
    return log.toString();
  }

  /**
   * Returns the message of the BuildException; if the target succeeds, fail throws, so the null
   * return is never reached.
   */
  private static String failure(String target, String... properties) {
    try {
      ant(target, properties);
    } catch (BuildException e) {
      return e.getMessage();
    }
    fail("the task did not fail");
    return null;
  }

  private void assertExampleCleaned(File definitions, File backup) throws Exception {
    // The backup must equal the untouched example, and the cleaned file must lose CarrierBusyHour
    // and CARRIER_DROP_RATE but keep MixedBusyHour with CALL_SHARE, and PlainBusyHour.
    assertEquals(read(new File(ROOT, "example/definitions.xml")), read(backup));
    String out = read(definitions);
    assertFalse(out.contains("CarrierBusyHour"));
    assertFalse(out.contains("CARRIER_DROP_RATE"));
    assertTrue(out.contains("MixedBusyHour") && out.contains("CALL_SHARE") && out.contains("PlainBusyHour"));
  }

  @Test
  public void fileTaskByJdbcUrlRemovesAndStripsSecondaryKeyDefinitions() throws Exception {
    File definitions = copyExample("definitions.xml");
    String log = ant("file", "fileName=" + definitions, "dbConnection=" + ExampleDatabase.create());
    assertExampleCleaned(definitions, new File(tmp.getRoot(), "definitions_original.xml"));
    // The task lists each removed or stripped definition on its own tab-indented line after the
    // heading.
    assertTrue(log.contains("were removed:\n\tCarrierBusyHour"));
    assertTrue(log.contains("had secondary key value fields removed:\n\tMixedBusyHour"));
  }

  @Test
  public void fileTaskByNamedDbConnectionReachesTheThinUrlServer() throws Exception {
    int port;
    // Binding port 0 gets a free port from the system; the socket is closed at once so that the H2
    // server can take that port.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    // With -ifNotExists, the first connection to test creates that database under the db folder.
    Server server = Server.createTcpServer("-tcpPort", "" + port, "-baseDir", tmp.newFolder("db").getPath(),
                                           "-ifNotExists").start();
    try {
      ExampleDatabase.load("jdbc:h2:tcp://localhost:" + port + "/test");
      File config = new File(tmp.newFolder("config", "dbconnection"), "test.properties");
      // The file path is config/dbconnection/test.properties, matching the stub's
      // <dir>/<type>/<name>.properties lookup once the next line points the directory at
      // tmp/config.
      Files.write(config.toPath(), ("com.comnitel.dbconnection.host=localhost\n"
          + "com.comnitel.dbconnection.port=" + port + "\ncom.comnitel.dbconnection.sid=test\n").getBytes("UTF-8"));
      System.setProperty("com.comnitel.config.dir", new File(tmp.getRoot(), "config").getPath());
      File definitions = copyExample("definitions.xml");

      // The suffix _before goes in front of the extension, so the backup is
      // definitions_before.xml.
      ant("file", "fileName=" + definitions, "dbConnection=test", "backupFileNameSuffix=_before");
      assertExampleCleaned(definitions, new File(tmp.getRoot(), "definitions_before.xml"));
      // No nope.properties exists, so the lookup fails and the task has to report that name.
      assertTrue(failure("file", "fileName=" + definitions, "dbConnection=nope")
          .contains("Error accessing dbconnection \"nope\""));
    } finally {
      server.stop();
    }
  }

  @Test
  public void provisionedTaskDeletesUpdatesAndWritesBothFiles() throws Exception {
    File session = copyExample("provisioned.xml");
    System.setProperty("sbh.session.file", session.getPath());
    // Both names are resolved against the working directory, not the temporary folder, so files
    // left from an earlier run are deleted first.
    File original = new File(RemoveSecKeyProvisionedTask.BACKUP_FILE_NAME);
    File updated = new File(RemoveSecKeyProvisionedTask.UPDATED_FILE_NAME);
    original.delete();
    updated.delete();

    ant("provisioned", "dbConnection=" + ExampleDatabase.create());

    // Strips XML declarations, comments and all whitespace; (?s) lets the comment pattern span
    // lines. The backup is therefore compared on content only, not on layout.
    String markup = "(?s)<\\?.*?\\?>|<!--.*?-->|\\s";
    assertEquals(read(new File(ROOT, "example/provisioned.xml")).replaceAll(markup, ""),
                 read(original).replaceAll(markup, ""));
    // Both the session file and the written updated file must lack the deleted definition and the
    // removed value field, and keep the other two definitions.
    for (File file : new File[] {session, updated}) {
      String left = read(file);
      assertFalse(left.contains("VendorCarrierBusyHour"));
      assertFalse(left.contains("CARRIER_DROPS_PEG"));
      assertTrue(left.contains("DropBusyHour") && left.contains("ShareBusyHour"));
    }
  }

  @Test
  public void failedBackupLeavesTheFileAsItIs() throws Exception {
    File definitions = copyExample("definitions.xml");
    // A folder at the backup path makes the backup copy fail, and the input file must then still
    // equal the example.
    tmp.newFolder("definitions_original.xml");
    assertTrue(failure("file", "fileName=" + definitions, "dbConnection=" + ExampleDatabase.create())
        .contains("Unable to back up file " + definitions));
    assertEquals(read(new File(ROOT, "example/definitions.xml")), read(definitions));
  }

  @Test
  public void rejectedDeleteFailsTheProvisionedTask() throws Exception {
    File session = copyExample("provisioned.xml");
    // Overrides getSBHSession with a session whose deleteSBH always throws, so the task's message
    // for a failed delete can be checked without a server.
    RemoveSecKeyProvisionedTask task = new RemoveSecKeyProvisionedTask() {
      protected SBHSession getSBHSession() {
        return new SBHSession(session.getPath()) {
          public void deleteSBH(int user, String name) throws SBHModelException {
            throw new SBHModelException("rejected");
          }
        };
      }
    };
    // Outside build.xml the task needs a project and init before its setters are used.
    task.setProject(new Project());
    task.init();
    task.setDbConnection(ExampleDatabase.create());
    try {
      task.execute();
      fail("the task did not fail");
    } catch (BuildException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("Failed to delete SBH Definition VendorCarrierBusyHour"));
    }
  }

  @Test
  public void unresolvedDeterminerEndsTheTaskWithItsMessage() throws Exception {
    String url = ExampleDatabase.create();
    File definitions = new File(tmp.getRoot(), "defs.xml");
    // The two %s are the determiner's entity and field; the first run gives an unknown entity, the
    // second an unknown field on CELL.
    String template = "<BusyHourDefinitionList><BusyHourDefinition name=\"Bad\" focalEntity=\"CELL\" rollup=\"false\">"
        + "<BusyHourDeterminer entity=\"%s\" fieldName=\"%s\"/></BusyHourDefinition></BusyHourDefinitionList>";

    Files.write(definitions.toPath(), String.format(template, "NOPE", "DROP_RATE").getBytes("UTF-8"));
    assertTrue(failure("file", "fileName=" + definitions, "dbConnection=" + url)
        .contains("Determiner entity NOPE not found for definition Bad"));

    Files.write(definitions.toPath(), String.format(template, "CELL", "NOPE").getBytes("UTF-8"));
    assertTrue(failure("file", "fileName=" + definitions, "dbConnection=" + url)
        .contains("Determiner field CELL.NOPE not found for definition Bad"));
  }

  @Test
  public void emptyKpiCacheReportsTheDeterminerFieldNotFound() throws Exception {
    File definitions = copyExample("definitions.xml");
    // With every row of wmd_kpi_cache deleted, the task is expected to fail on CarrierBusyHour,
    // naming CELL.CARRIER_CALLS_PEG as not found.
    String message = failure("file", "fileName=" + definitions,
                             "dbConnection=" + ExampleDatabase.create("DELETE FROM wmd_kpi_cache"));
    assertTrue(message, message.contains("Determiner field CELL.CARRIER_CALLS_PEG not found for definition CarrierBusyHour"));
  }

  @Test
  public void emptyInputFileIsLeftAsItIs() throws Exception {
    File definitions = tmp.newFile("empty.xml");
    String log = ant("file", "fileName=" + definitions, "dbConnection=" + ExampleDatabase.create());
    assertTrue(log.contains("is empty"));
    // Only the empty input remains in the folder, which shows that no backup or output file was
    // written.
    assertEquals(1, tmp.getRoot().list().length);
  }

  @Test
  public void emptyFileNameAsksForAFile() throws Exception {
    // No fileName property is given, so the task must ask for one.
    assertTrue(failure("file", "dbConnection=" + ExampleDatabase.create()).contains("Please specify a file"));
  }

  @Test
  public void backupFileIfExistsTakesTheNextFreeNumber() throws Exception {
    File file = tmp.newFile("f.xml");
    Files.write(file.toPath(), "current".getBytes("UTF-8"));
    Files.write(tmp.newFile("f.xml.0").toPath(), "older".getBytes("UTF-8"));

    // f.xml.0 is already taken, so the current file is expected to move to f.xml.1, leaving the
    // older copy as it was.
    new RemoveSecKeyProvisionedTask().backupFileIfExists(file.getPath());

    assertFalse(file.exists());
    assertEquals("older", read(new File(tmp.getRoot(), "f.xml.0")));
    assertEquals("current", read(new File(tmp.getRoot(), "f.xml.1")));
  }

  @Test
  public void backupFileNamePutsTheSuffixBeforeTheExtension() {
    RemoveSecKeyFileTask task = new RemoveSecKeyFileTask();
    // The suffix _original goes before the last extension; a name without an extension gets it at
    // the end.
    assertEquals("defs_original.xml", task.getBackupFileName("defs.xml"));
    assertEquals("defs_original", task.getBackupFileName("defs"));
  }
}
