package com.valvalia.util.mangler;

import java.util.Map;

/** Stand-in for the mangler's store of persisted column aliases. */
public interface ManglingPersister {

  /** The persisted aliases of a context, by full field name. */
  Map load(String context) throws PersistenceException;
}
