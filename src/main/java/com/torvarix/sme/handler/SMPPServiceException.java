/*
 * Checked exception that a service throws from init; service setup wraps it in a HandlerException
 * that names the failing service.
 */
package com.torvarix.sme.handler;

public class SMPPServiceException extends Exception {

  public SMPPServiceException(Throwable cause) {
    super(cause);
  }

  public SMPPServiceException(String message, Throwable cause) {
    super(message,cause);
  }

  public SMPPServiceException(String message) {
    super(message);
  }

  public SMPPServiceException() {
    super();
  }
}
