/*
 * Contract for splitting one Message into deliverable parts; Method names the available splitting
 * schemes.
 */
package com.torvarix.sme.smpp.slicer;

import ru.aurorisoft.smpp.Message;

public interface MessageSlicer {

  public enum Method {
    SAR,
  }

  Message[] slice(Message message) throws MessageSlicerException;

  boolean canSlice(Message message);

}
