/*
 * Wraps a message to send together with a repeat counter. Both protected hooks are empty here, so
 * subclasses override them to react to send errors or responses.
 */
package com.torvarix.sme.utils.smpp;

import ru.aurorisoft.smpp.Message;
import ru.aurorisoft.smpp.PDU;

public class OutgoingObject {

  private Message message;
  private int repeatNumber;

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

  protected void handleResponse(PDU response) {
  }
  
}
