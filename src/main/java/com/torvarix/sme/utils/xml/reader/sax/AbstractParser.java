/*
 * SAX handler that passes text and element-end events to whichever Tag is current, while tags move
 * control by calling setCurrentTag and report problems through setError. parse builds a SAX parser
 * with external entities off, runs it with this object as handler, and wraps failures in
 * ParseException. Passing null to setCurrentTag stops the SAX run, and parse treats that as a
 * normal finish.
 */
package com.torvarix.sme.utils.xml.reader.sax;

import com.torvarix.sme.utils.xml.EndOfXMLTreeException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Инкапсулирует в себе парсинг XML.
 * Производит обработку событий SAX парсера.
 * Хранит ссылку на текущий тег, установку которого можно производить посредствов
 * вызова метода {@link #setCurrentTag}.
 */
public class AbstractParser extends DefaultHandler implements Parser{

  protected Tag currentTag = null;

  private final List errors = new LinkedList();

  public void setCurrentTag(Tag tag) throws SAXException {
    if(tag == null){
      // Thrown from inside the SAX callback so the underlying parser stops; parse catches it and
      // returns normally.
      throw new EndOfXMLTreeException("");
    }
    currentTag = tag;
  }

  public void setError(String error) {
    errors.add(error);
  }

  public String getErrors(){
    StringBuffer buffer = new StringBuffer();
    for(Iterator iter = errors.iterator(); iter.hasNext();){
      buffer.append(iter.next()).append('\n');
    }
    // null, not an empty string, means no errors were recorded; otherwise each message ends with a
    // newline.
    return buffer.length() == 0 ? null : buffer.toString();
  }

  public void parse(InputStream source)
          throws ParseException
  {
    try{
      SAXParserFactory factory = SAXParserFactory.newInstance();
      // внешние сущности не подгружаются
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      SAXParser parser = factory.newSAXParser();
      // EndOfXMLTreeException is a SAXException, so its catch clause has to come before the
      // SAXException one to keep it from becoming a ParseException.
      parser.parse(source, this);
    }catch(EndOfXMLTreeException e) {

    }catch(SAXException e){
      throw new ParseException(e);
    }catch(IOException e){
      throw new ParseException(e);
    }catch(ParserConfigurationException e) {
      throw new ParseException(e);
    }
  }

  public void characters(char[] ch, int start, int length) throws SAXException {
    // Events arriving before any tag has been set are dropped.
    if(currentTag != null){
      currentTag.characters(ch, start, length);
    }
  }

  public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
    if(currentTag != null){
      currentTag.doEndElement(namespaceURI, localName, qName);
    }
  }


}
