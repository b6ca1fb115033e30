/*
 * Tag that gathers all text of its element and, when the element ends, passes both the raw text
 * and its StringTools.unicodeToString form to a ValueSetter.
 */
package com.torvarix.sme.utils.xml.reader.sax;

import com.torvarix.sme.utils.StringTools;

import org.xml.sax.SAXException;

/**
 * Конвертирует тег в строку.
 */
public class StringTag extends UnknownTag {

  private final StringBuffer buffer = new StringBuffer();

  private final ValueSetter valueSetter;

  public StringTag(Tag parentTag, Parser parser, ValueSetter valueSetter) {
    super(parentTag, parser);
        this.valueSetter = valueSetter;
  }

  protected void characters(char[] ch, int start, int length) throws SAXException {
    // SAX may split one text node across several calls, so pieces are appended rather than
    // replaced.
    buffer.append(new String(ch, start, length));
  }

  protected String getConvertedValue(){
    return StringTools.unicodeToString(buffer.toString());
  }

  protected String getValue(){
    return buffer.toString();
  }

  protected void endElement(String namespaceURI, String localName, String qName) throws SAXException {
    valueSetter.setValue(buffer.toString(), getConvertedValue());
  }

}
