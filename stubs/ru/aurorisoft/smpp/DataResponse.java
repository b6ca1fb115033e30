// Stand-in for the SMPP client library the code was written against (no registry serves it).
package ru.aurorisoft.smpp;

/**
 * data_sm_resp: the SMSC's answer to a data_sm.
 */
public class DataResponse extends AbstractPDU {

  private final String messageId;

  public DataResponse(int type, int sequenceNumber, int status, String messageId) {
    setType(type);
    setSequenceNumber(sequenceNumber);
    setStatus(status);
    this.messageId = messageId;
  }

  public String getMessageId() {
    return messageId;
  }
}
