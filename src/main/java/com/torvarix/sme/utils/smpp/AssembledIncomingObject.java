/*
 * Collects the SAR segments of one concatenated incoming message into slots ordered by segment
 * seqnum. It counts down the missing segments until the message is complete. On the first
 * getMessage call it joins their texts into the first segment, and it answers every stored segment
 * through the subclass's sendResponseInt.
 */
package com.torvarix.sme.utils.smpp;

import ru.aurorisoft.smpp.Message;
import ru.aurorisoft.smpp.SMPPException;

abstract class AssembledIncomingObject implements IncomingObject {

  private final String sourceAddress;
  private final String destinationAddress;
  private final int msgRef;
  private final Message[] messages;
  /**
   * Counts the segments still missing. Only the first fill of a slot lowers it, so with a total of
   * 3, receiving segments 1, 1 and 2 leaves it at 1.
   */
  private int expectedMsgNumber;
  private boolean assembled;
  private boolean responded;


  public AssembledIncomingObject(String srcAddr, String destAddr, int msgRef, int total) {
    this.sourceAddress = srcAddr;
    this.destinationAddress = destAddr;
    this.msgRef = msgRef;
    this.messages = new Message[total];
    this.expectedMsgNumber = total;
    this.assembled = false;
    this.responded = false;
  }

  public void add(Message msg) {
    int seqnum = msg.getSarSegmentSeqnum();
    // Seqnums are 1-based, so a total of 3 accepts 1 to 3 and stores seqnum 3 in slot 2.
    if (seqnum < 1 || seqnum > messages.length)
      throw new IllegalArgumentException("Invalid SAR segment seqnum " + seqnum + ", total " + messages.length);
    if (messages[msg.getSarSegmentSeqnum()-1] == null) {
      messages[msg.getSarSegmentSeqnum()-1] = msg;
      expectedMsgNumber--;
    }
  }

  public boolean isComplete() {
    return expectedMsgNumber == 0;
  }

  public boolean isResponded() {
    return responded;
  }

  public void respond(int status) throws SMPPException {
    // Answering is allowed once; a second call throws, even if no segment was stored.
    if (responded)
      throw new SMPPException("Already responded");
    for (int i=0; i<messages.length; i++) {
      // Empty slots are skipped, so only segments actually received get a response.
      if (messages[i] != null)
        sendResponseInt(messages[i], status);
    }
    responded = true;
  }

  protected abstract void sendResponseInt(Message msg, int status) throws SMPPException;

  public Message getMessage() {
    if (!assembled)
      assemble();
    return messages[0];
  }

  private void assemble() {
    // The first segment's text is overwritten with the joined text, so joining again would repeat
    // it; this guard prevents that.
    if (assembled)
      return;
    StringBuffer buffer = new StringBuffer();
    // Every slot must hold a segment here, in seqnum order.
    for (int i=0; i<messages.length; i++)
      buffer.append(messages[i].getMessageString());
    messages[0].setMessageString(buffer.toString());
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
