package com.torvarix.sme.test.smpp;

import ru.aurorisoft.smpp.AbstractPDU;
import ru.aurorisoft.smpp.Message;

/**
 * Response made up by a test multiplexor for a message; it carries the message's connection, so
 * the sender finds the outgoing object it answers.
 */
class SimpleResponse extends AbstractPDU {

  SimpleResponse(Message message) {
    setConnectionName(message.getConnectionName());
    setConnectionId(message.getConnectionId());
  }
}
