// Stand-in for the SMPP client library the code was written against (no registry serves it).
package ru.aurorisoft.smpp;

/**
 * Common header fields of a PDU and the connection it came through or goes to.
 */
public abstract class AbstractPDU implements PDU {

  private int type;
  private int sequenceNumber;
  private int status;
  private int statusClass;
  private String connectionName;
  private int connectionId;

  public int getType() { return type; }

  public void setType(int type) { this.type = type; }

  public int getSequenceNumber() { return sequenceNumber; }

  public void setSequenceNumber(int sequenceNumber) { this.sequenceNumber = sequenceNumber; }

  public int getStatus() { return status; }

  public void setStatus(int status) { this.status = status; }

  public int getStatusClass() { return statusClass; }

  public void setStatusClass(int statusClass) { this.statusClass = statusClass; }

  public String getConnectionName() { return connectionName; }

  public void setConnectionName(String connectionName) { this.connectionName = connectionName; }

  public int getConnectionId() { return connectionId; }

  public void setConnectionId(int connectionId) { this.connectionId = connectionId; }
}
