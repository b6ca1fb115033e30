// Stand-in for the SMPP client library the code was written against (no registry serves it).
package ru.aurorisoft.smpp;

public class SMPPException extends Exception {

  public SMPPException(String message) {
    super(message);
  }

  public SMPPException(Throwable cause) {
    super(cause);
  }
}
