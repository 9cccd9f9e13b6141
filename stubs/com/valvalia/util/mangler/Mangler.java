package com.valvalia.util.mangler;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the name mangler: a name's alias in a context is the one persisted there, else the
 * smashed name.
 */
public class Mangler {

  private final DefaultSmasher smasher;
  private final Map aliasesByContext = new HashMap();

  public Mangler(DefaultSmasher smasher, boolean unique, boolean caseSensitive, boolean persistNew) {
    this.smasher = smasher;
  }

  public void load(String context, ManglingPersister persister) throws PersistenceException {
    aliasesByContext.put(context, persister.load(context));
  }

  protected String alias(String name, String context) {
    Map aliases = (Map) aliasesByContext.get(context);
    String alias = aliases == null ? null : (String) aliases.get(name);
    return alias != null ? alias : smasher.smash(name);
  }
}
