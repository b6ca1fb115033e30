/*
 * Checked exception for container init and start failures, usually wrapping the cause; its
 * constructors are package-private, so only this package creates it.
 */
package com.torvarix.sme.smppcontainer;

public class SMPPServiceContainerException extends Exception {
  @SuppressWarnings({"UnusedDeclaration"})
  SMPPServiceContainerException(Throwable cause) {
    super(cause);
  }
  @SuppressWarnings({"UnusedDeclaration"})
  SMPPServiceContainerException(String message, Throwable cause) {
    super(message, cause);
  }
  @SuppressWarnings({"UnusedDeclaration"})
  SMPPServiceContainerException(String message) {
    super(message);
  }
  @SuppressWarnings({"UnusedDeclaration"})
  SMPPServiceContainerException() {
  }
}
