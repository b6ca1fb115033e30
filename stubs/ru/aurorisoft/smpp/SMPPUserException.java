// Stand-in for the SMPP client library the code was written against (no registry serves it).
package ru.aurorisoft.smpp;

/**
 * Rejection of a received message; the error code goes back to the SMSC as the response status.
 */
public class SMPPUserException extends SMPPException {

  private final int errorCode;

  public SMPPUserException(int errorCode) {
    this(errorCode, "Error code " + errorCode);
  }

  public SMPPUserException(int errorCode, String message) {
    super(message);
    this.errorCode = errorCode;
  }

  public int getErrorCode() {
    return errorCode;
  }
}
