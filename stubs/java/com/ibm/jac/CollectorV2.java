/*
 * Stand-in for the collector host's API (com.ibm.jac), which no registry serves: only the members
 * that the collector and the example call. Not the host's own code; it has no message catalog and
 * uses the default text it is given.
 */
package com.ibm.jac;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The base class of a collector: the host hands it its parameter values and calls executeV2.
 */
public abstract class CollectorV2 {

  private static final Logger LOGGER = Logger.getLogger("com.ibm.jac");

  private final Map parameterValues = new HashMap();

  /**
   * Collects the data, one Message per table, or a single error Message.
   */
  public abstract Message[] executeV2();

  /** The host hands in the values given for a parameter. */
  public void setParameterValues(String name, Vector values) {
    parameterValues.put(name, values);
  }

  /** The values the host handed in for the parameter; empty when it handed in none. */
  public Vector getParameterValues(String name) {
    Vector values = (Vector) parameterValues.get(name);
    return values == null ? new Vector() : values;
  }

  protected void entry(Object caller, String method) {
    LOGGER.entering(caller.getClass().getName(), method);
  }

  protected void exit(Object caller, String method) {
    LOGGER.exiting(caller.getClass().getName(), method);
  }

  protected void entryExit(Object caller, String method) {
    entry(caller, method);
    exit(caller, method);
  }

  protected void logMessage(String id, String catalog, String text, Object[] args) {
    LOGGER.log(Level.WARNING, MessageFormat.format(text, args));
  }

  protected Message errorMessage(String id, String catalog, String text, Object[] args) {
    Message message = new Message(null);
    message.messageId = id;
    message.text = MessageFormat.format(text, args);
    return message;
  }

  /**
   * A table the host creates for the collector's rows.
   */
  public static class CollectorTable {

    private final String name;
    private final Vector columns = new Vector();

    public CollectorTable(String name) {
      this.name = name;
    }

    public void addColumn(Column column) {
      columns.addElement(column);
    }

    /** The Columns in the order they were added. */
    public Vector getColumns() {
      return columns;
    }

    /**
     * A column: its name, its java.sql.Types type and its size.
     */
    public static class Column {

      private final String name;
      private final int type;
      private final int size;

      public Column(String name, int type, int size) {
        this.name = name;
        this.type = type;
        this.size = size;
      }

      public String getName() {
        return name;
      }
    }
  }
}
