/*
 * Callback receiving an element's text as read and after conversion.
 */
package com.torvarix.sme.utils.xml.reader.sax;

public interface ValueSetter {

  public void setValue(String rawValue, String convertedValue);
}
