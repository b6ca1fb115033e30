/*
 * A received message that can be answered with an SMPP status.
 */
package com.torvarix.sme.smpp;

import ru.aurorisoft.smpp.Message;
import ru.aurorisoft.smpp.SMPPException;

public interface IncomingObject {

  Message getMessage();

  boolean isResponded();

  void respond(int status) throws SMPPException;
}
