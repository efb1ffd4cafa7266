/*
 * Stand-in for the collector host's API (com.ibm.jac), which no registry serves: only the members
 * that the collector and the example call. Not the host's own code.
 */
package com.ibm.jac;

import java.util.Vector;

/**
 * What a collector returns to the host: rows for one table, or an error with its id and text.
 */
public class Message {

  private final String tableName;
  private final Vector dataVector = new Vector();
  String messageId;
  String text;

  public Message(String tableName) {
    this.tableName = tableName;
  }

  public String getTableName() {
    return tableName;
  }

  /** The rows, each a String[]; the collector puts its column names first. */
  public Vector getDataVector() {
    return dataVector;
  }

  /** The error id, such as HCVHC0030E, or null for a table's rows. */
  public String getMessageId() {
    return messageId;
  }

  public String getText() {
    return text;
  }
}
