/*
 * Maps each slicing Method to one shared slicer instance created when the class loads; a method
 * with no mapping yields null.
 */
package com.torvarix.sme.smpp.slicer;

import java.util.EnumMap;

public class MessageSlicerFactory {

  private static final EnumMap<MessageSlicer.Method, MessageSlicer> slicers =
      new EnumMap<MessageSlicer.Method, MessageSlicer>(MessageSlicer.Method.class);

  static {
    slicers.put(MessageSlicer.Method.SAR, new SarMessageSlicer());
  }

  public static MessageSlicer getMessageSlicer(MessageSlicer.Method method) {
    return slicers.get(method);
  }

}
