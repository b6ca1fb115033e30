/*
 * Checked exception thrown by slicing; its constructors are package-private, so only classes in
 * the slicer package create it.
 */
package com.torvarix.sme.smpp.slicer;

public class MessageSlicerException extends Exception {

  MessageSlicerException() {
    super();
  }

  MessageSlicerException(String message) {
    super(message);
  }

  MessageSlicerException(String message, Throwable cause) {
    super(message, cause);
  }

  MessageSlicerException(Throwable cause) {
    super(cause);
  }
}
