package com.torvarix.sme.utils.xml.reader.sax;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Текущий обрабатываемый тег. По окончании элемента управление возвращается родительскому тегу.
 */
public class Tag {

  private final Tag parentTag;

  protected final Parser parser;

  /**
   * @param parentTag - родительский тег, null для корневого
   * @param parser - парсер
   */
  public Tag(Tag parentTag, Parser parser) {
    this.parentTag = parentTag;
    this.parser = parser;
  }

  public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
  }

  protected void characters(char[] ch, int start, int length) throws SAXException {
  }

  protected void endElement(String namespaceURI, String localName, String qName) throws SAXException {
  }

  /**
   * Ends this element and makes the parent current; a root tag ends the parse.
   */
  public void doEndElement(String namespaceURI, String localName, String qName) throws SAXException {
    endElement(namespaceURI, localName, qName);
    parser.setCurrentTag(parentTag);
  }
}
