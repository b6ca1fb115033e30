package com.torvarix.sme.utils.xml.reader.sax;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Тег, начала и конца элемента не известны. Он обрабатывает лишь
 * появление дочерних тегов, делая их текущими с собой в качестве родителя.
 */
public class UnknownTag extends Tag{

  /**
   * @param parentTag - родительский тег
   * @param parser - парсер
   */
  public UnknownTag(Tag parentTag, Parser parser) {
    super(parentTag, parser);
  }

  public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
    // Every child element, whatever its name, becomes current with this tag as parent, so unknown
    // subtrees are still descended.
    parser.setCurrentTag(new UnknownTag(this, parser));
  }

}
