// Stand-in for the SMPP client library the code was written against (no registry serves it).
package ru.aurorisoft.smpp;

/**
 * The connection a message should go through is not bound.
 */
public class SMPPNotConnectedException extends SMPPException {

  public SMPPNotConnectedException(String message) {
    super(message);
  }
}
