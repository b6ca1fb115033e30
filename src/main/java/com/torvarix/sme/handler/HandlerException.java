/*
 * Checked exception for failures while building the message handler; its constructors are
 * package-private.
 */
package com.torvarix.sme.handler;

public class HandlerException extends Exception {

  HandlerException(Throwable cause) {
    super(cause);
  }

  HandlerException(String message, Throwable cause) {
    super(message,cause);
  }

  HandlerException(String message) {
    super(message);
  }

  HandlerException() {
    super();
  }
}
