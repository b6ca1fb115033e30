/*
 * Checked exception that carries, as its cause, the exception that stopped XML parsing.
 */
package com.torvarix.sme.utils.xml.reader.sax;

/**
 * Ошибка разбора XML.
 */
public class ParseException extends Exception {

  public ParseException(Exception cause) {
    super(cause);
  }
}
