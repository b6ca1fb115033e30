/*
 * Checked exception that carries another exception as its cause.
 */
package com.torvarix.sme.utils.encode;

public class EncodeException extends Exception {

  public EncodeException (Exception e) {
    super(e);
  }
}
