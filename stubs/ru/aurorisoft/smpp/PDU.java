// Stand-in for the SMPP client library the code was written against (no registry serves it).
package ru.aurorisoft.smpp;

/**
 * An SMPP protocol data unit as the code sees it.
 */
public interface PDU {

  int getType();

  int getSequenceNumber();

  int getStatus();

  /**
   * 0 - ok, 1 - temporary error, 2 - permanent error.
   */
  int getStatusClass();

  int getConnectionId();
}
