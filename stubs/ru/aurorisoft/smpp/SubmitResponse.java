// Stand-in for the SMPP client library the code was written against (no registry serves it).
package ru.aurorisoft.smpp;

/**
 * submit_sm_resp: the SMSC's answer to a submit_sm.
 */
public class SubmitResponse extends AbstractPDU {

  private final String messageId;

  public SubmitResponse(int type, int sequenceNumber, int status, String messageId) {
    setType(type);
    setSequenceNumber(sequenceNumber);
    setStatus(status);
    this.messageId = messageId;
  }

  public String getMessageId() {
    return messageId;
  }
}
