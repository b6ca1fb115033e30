/*
 * Checked exception thrown when the connector mapping config cannot be parsed or fails validation,
 * carrying a message, a cause, or both.
 */
package com.torvarix.sme.smpp;

public class ConnectorsMappingException extends Exception {
  ConnectorsMappingException() {
  }

  ConnectorsMappingException(String s) {
    super(s);
  }

  ConnectorsMappingException(String s, Throwable throwable) {
    super(s, throwable);
  }

  ConnectorsMappingException(Throwable throwable) {
    super(throwable);
  }
}
