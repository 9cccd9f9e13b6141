package com.valvalia.util.mangler;

/** Stand-in for the field name mangler: column aliases of KPI fields, per context. */
public class FieldNameMangler extends Mangler {

  private final ManglingPersister persister;

  public FieldNameMangler(ManglingPersister persister, boolean unique, boolean caseSensitive, boolean persistNew) {
    super(new DefaultSmasher(true, false), unique, caseSensitive, persistNew);
    this.persister = persister;
  }

  public void load(String context) throws PersistenceException {
    load(context, persister);
  }

  public String getColumnAlias(KPIColumnDesc descriptor, String context) {
    return alias(descriptor.getFullName(), context);
  }
}
