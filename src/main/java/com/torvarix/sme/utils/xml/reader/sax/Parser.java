package com.torvarix.sme.utils.xml.reader.sax;

import org.xml.sax.SAXException;

/**
 * Парсер XML, которому теги передают управление
 * и сообщают об ошибках.
 */
public interface Parser {

  /**
   * Устанавливает следующий текущий тег для обработки
   * @param tag - следующий текущий тег
   * @throws SAXException - если tag равен null
   */
  public void setCurrentTag(Tag tag) throws SAXException;

  /**
   * Records a message. AbstractParser joins all recorded messages with newlines in getErrors.
   */
  public void setError(String error);
}
