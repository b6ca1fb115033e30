/*
 * Pairs a message with the attempt counter that MessageSender keeps; subclasses override the two
 * empty hooks to act on a response or on a permanent failure.
 */
package com.torvarix.sme.smpp;

import ru.aurorisoft.smpp.Message;
import ru.aurorisoft.smpp.PDU;

public class OutgoingObject {

  private Message message;
  /**
   * Attempts started so far, 0 before the first.
   */
  int repeatNumber;

  public OutgoingObject() {
  }

  public OutgoingObject(Message message) {
    this.message = message;
  }

  public Message getMessage() {
    return message;
  }

  public void setMessage(Message message) {
    this.message = message;
  }

  int getRepeatNumber() {
    return repeatNumber;
  }

  void setRepeatNumber(int repeatNumber) {
    this.repeatNumber = repeatNumber;
  }

  protected void handleSendError() {
  }

  protected void handleResponse(final PDU r) {
  }
  
}
