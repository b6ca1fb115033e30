/*
 * Contract for a received message that callers read, then answer with a status.
 */
package com.torvarix.sme.utils.smpp;

import ru.aurorisoft.smpp.Message;
import ru.aurorisoft.smpp.SMPPException;

public interface IncomingObject {

  public Message getMessage();

  public boolean isResponded();

  public void respond(int status) throws SMPPException;
}
