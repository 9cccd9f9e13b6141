package com.valvalia.enterprise.sbh;

import com.valvalia.enterprise.sbh.model.SBHXMLModelHandler;
import com.valvalia.enterprise.sbh.util.FileUtil;
import com.valvalia.enterprise.sbh.util.SBHModelException;
import com.valvalia.sbh.BusyHourDefinition;
import com.valvalia.sbh.BusyHourDefinitionList;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Stand-in for the server session that holds the provisioned busy hour definitions (the server
 * cannot be had). It keeps them in an XML file of the definitions file format and writes each
 * change back to it.
 */
public class SBHSession {

  private final String fileName;
  private final SBHXMLModelHandler xmlHandler = new SBHXMLModelHandler(BusyHourDefinitionList.class);

  public SBHSession(String fileName) {
    this.fileName = fileName;
  }

  /** The definitions whose name matches the SQL LIKE pattern. */
  public BusyHourDefinitionList listSBH(int user, String namePattern) throws SBHModelException {
    StringBuilder regex = new StringBuilder();
    for (String part : namePattern.split("((?<=[%_])|(?=[%_]))")) {
      regex.append(part.equals("%") ? ".*" : part.equals("_") ? "." : Pattern.quote(part));
    }
    BusyHourDefinitionList matching = new BusyHourDefinitionList();
    for (BusyHourDefinition def : read()) {
      if (def.getName().matches(regex.toString())) {
        matching.addBusyHourDefinition(def);
      }
    }
    return matching;
  }

  public void deleteSBH(int user, String name) throws SBHModelException {
    List<BusyHourDefinition> defs = read();
    defs.removeIf(def -> def.getName().equals(name));
    write(defs);
  }

  /** Replaces each given definition by name; a name that is not provisioned is an error. */
  public void updateSBH(int user, BusyHourDefinitionList updates, String application) throws SBHModelException {
    List<BusyHourDefinition> defs = read();
    List<String> missing = new ArrayList<>();
    for (BusyHourDefinition update : updates.getBusyHourDefinition()) {
      int i = indexOf(defs, update.getName());
      if (i < 0) {
        missing.add(update.getName());
      } else {
        defs.set(i, update);
      }
    }
    write(defs);
    if (!missing.isEmpty()) {
      throw new SBHModelException("SBH definitions not provisioned: " + missing);
    }
  }

  private static int indexOf(List<BusyHourDefinition> defs, String name) {
    for (int i = 0; i < defs.size(); i++) {
      if (defs.get(i).getName().equals(name)) return i;
    }
    return -1;
  }

  private List<BusyHourDefinition> read() throws SBHModelException {
    try {
      BusyHourDefinitionList list = (BusyHourDefinitionList) xmlHandler.stringToModel(FileUtil.fileToString(fileName));
      return new ArrayList<>(List.of(list.getBusyHourDefinition()));
    } catch (Exception e) {
      throw new SBHModelException("Cannot read provisioned SBH definitions from " + fileName + ": " + e.getMessage(), e);
    }
  }

  private void write(List<BusyHourDefinition> defs) throws SBHModelException {
    BusyHourDefinitionList list = new BusyHourDefinitionList();
    list.setBusyHourDefinition(defs.toArray(new BusyHourDefinition[0]));
    try {
      FileUtil.stringToFile(xmlHandler.modelToString(list), fileName);
    } catch (Exception e) {
      throw new SBHModelException("Cannot write provisioned SBH definitions to " + fileName + ": " + e.getMessage(), e);
    }
  }
}
