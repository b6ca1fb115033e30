/*
 * Wraps one incoming SMPP message so it is answered at most once, with respond delegating the
 * actual send to the subclass's sendResponseInt.
 */
package com.torvarix.sme.utils.smpp;

import ru.aurorisoft.smpp.Message;
import ru.aurorisoft.smpp.SMPPException;

abstract class SingleIncomingObject implements IncomingObject {

  private Message message;
  private boolean responded = false;


  SingleIncomingObject(Message message) {
    this.message = message;
  }

  public Message getMessage() {
    return message;
  }

  public boolean isResponded() {
    return responded;
  }

  public void respond(int status) throws SMPPException {
    if (responded)
      throw new SMPPException("Already responded");

    sendResponseInt(message, status);
    // Set only after the send returns, so a send that throws leaves the message open to another
    // respond attempt.
    responded = true;
  }

  protected abstract void sendResponseInt(Message msg, int commandStatus) throws SMPPException;
}
