/*
 * Collects the segments of one SAR-split message, placed by segment number, until all have
 * arrived, then presents them as a single incoming message whose text is the segment texts joined
 * in order. Subclasses supply _respond, which answers one segment PDU.
 */
package com.torvarix.sme.smpp;

import ru.aurorisoft.smpp.Message;
import ru.aurorisoft.smpp.SMPPException;

abstract class AssembledIncomingObject implements IncomingObject {

  private final String sourceAddress;
  private final String destinationAddress;
  private final int msgRef;

  private final Message[] messages;
  private int expectedMsgNumber;
  private boolean assembled;
  private boolean responded;


  public AssembledIncomingObject(String sourceAddress, String destinationAddress, int msgRef, int parts) {

    this.sourceAddress = sourceAddress;
    this.destinationAddress = destinationAddress;
    this.msgRef = msgRef;

    this.messages = new Message[parts];
    this.expectedMsgNumber = parts;
    this.assembled = false;
    this.responded = false;
  }

  /**
   * Segment numbers are 1-based and each slot fills once. For parts 3, segments 2, 1, 2, 3 bring
   * expectedMsgNumber to 2, 1, 1, 0; the repeated 2 and any number outside 1 to 3 are dropped.
   */
  public void add(Message m) {
    int index = m.getSarSegmentSeqnum() - 1;
    if (index < 0 || index >= messages.length)
      return;
    if (messages[index] == null) {
      messages[index] = m;
      expectedMsgNumber--;
    }
  }

  public boolean isComplete() {
    return expectedMsgNumber == 0;
  }

  public boolean isResponded() {
    return responded;
  }

  /**
   * Answers every received segment with the same status, at most once per object; later calls do
   * nothing.
   */
  public void respond(int status) throws SMPPException {
    if (responded)
      return;

    for (Message m : messages)
      if (m != null)
        _respond(m, status);

    responded = true;
  }

  protected abstract void _respond(Message m, int status) throws SMPPException;

  public Message getMessage() {
    if (!assembled)
      assemble();
    return messages[0];
  }

  /**
   * Expects every slot filled, which holds once isComplete is true; the joined text is stored on
   * the first segment, which getMessage returns.
   */
  private void assemble() {

    if (assembled)
      return;

    StringBuilder s = new StringBuilder(256);
    for (Message message : messages)
      s.append(message.getMessageString());

    messages[0].setMessageString(s.toString());
    assembled = true;
  }

  public String getDestinationAddress() {
    return destinationAddress;
  }

  public int getMsgRef() {
    return msgRef;
  }

  public String getSourceAddress() {
    return sourceAddress;
  }
}
