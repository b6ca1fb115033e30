/*
 * SAX exception used as a stop signal: AbstractParser.setCurrentTag throws it for a null tag, and
 * AbstractParser.parse catches it so parsing ends without error.
 */
package com.torvarix.sme.utils.xml;

import org.xml.sax.SAXException;

/**
 * Исключение выбрасывается, когда дерево тегов
 * заканчивает разбираться.
 */
public class EndOfXMLTreeException extends SAXException{

  public EndOfXMLTreeException(Exception e){
    super(e);
  }
  public EndOfXMLTreeException(java.lang.String message){
    super(message);
  }
  public EndOfXMLTreeException(java.lang.String message, java.lang.Exception e){
    super(message, e);
  }
}
