/*
 * Wraps a received submit response PDU as a SubmitResponse that carries a given message id,
 * copying its type, sequence number and status. Connection id, connection name and status class
 * are read from the wrapped PDU.
 */
package com.torvarix.sme.smpp.test;

import ru.aurorisoft.smpp.AbstractPDU;
import ru.aurorisoft.smpp.PDU;
import ru.aurorisoft.smpp.SubmitResponse;

class SimpleReceiptResponse extends SubmitResponse {

  private final PDU resp;

  public SimpleReceiptResponse(PDU resp, String messageId) {
    super(resp.getType(), resp.getSequenceNumber(), resp.getStatus(), messageId);
    this.resp = resp;
  }


  public int getConnectionId(){
    return resp.getConnectionId();
  }
  public String getConnectionName(){
    // Assumes the wrapped PDU is an AbstractPDU; any other PDU type throws ClassCastException
    // here.
    return ((AbstractPDU)resp).getConnectionName();
  }
  public int getStatusClass(){
    return resp.getStatusClass();
  }
}
