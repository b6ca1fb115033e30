/*
 * Checked exception a service may throw from its init hook; the engine wraps it and aborts init.
 */
package com.torvarix.sme.smppcontainer;

public class SMPPServiceException extends Exception {
  public SMPPServiceException(Throwable cause) {
    super(cause);
  }
  public SMPPServiceException(String message, Throwable cause) {
    super(message, cause);
  }
  public SMPPServiceException(String message) {
    super(message);
  }
  public SMPPServiceException() {
  }
}
