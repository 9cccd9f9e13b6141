package com.valvalia.enterprise.sbh.model.tasks;

import com.valvalia.enterprise.sbh.SBHSession;
import com.valvalia.enterprise.sbh.util.SBHModelException;

import org.apache.tools.ant.Task;

/**
 * Stand-in for the server's Ant task base. The session it gives keeps the provisioned definitions
 * in the file named by the system property {@code sbh.session.file}.
 */
public abstract class StoredBusyHourTask extends Task {

  protected SBHSession getSBHSession() throws SBHModelException {
    String fileName = System.getProperty("sbh.session.file");
    if (fileName == null) {
      throw new SBHModelException("No SBH session: set the system property sbh.session.file");
    }
    return new SBHSession(fileName);
  }
}
