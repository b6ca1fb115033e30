/*
 * Builds short single-line descriptions of PDUs and messages for log output, and readable names
 * for a few common PDU types.
 */
package com.torvarix.sme.smpp;

import ru.aurorisoft.smpp.AbstractPDU;
import ru.aurorisoft.smpp.Message;
import ru.aurorisoft.smpp.PDU;

class MessagePrintUtils {

  public static String pduToString(AbstractPDU pdu) {
    StringBuilder str = new StringBuilder(100);
    // Produces text such as conn=main:3;sn=17;status=0.
    str.append("conn=").append(pdu.getConnectionName()).append(':').append(pdu.getConnectionId());
    str.append(";sn=").append(pdu.getSequenceNumber());
    str.append(";status=").append(pdu.getStatus());
    return str.toString();
  }

  /**
   * Adds source, destination, USSD operation and message text to the connection and sequence
   * fields of pduToString, and leaves out the status.
   */
  public static String msgToString(Message message) {

    StringBuilder b = new StringBuilder(100);
    b.append("conn=").append(message.getConnectionName()).append(':').append(message.getConnectionId());
    b.append(";sn=").append(message.getSequenceNumber());
    b.append(";oa=").append(message.getSourceAddress());
    b.append(";da=").append(message.getDestinationAddress());
    b.append(";ussd_op=").append(message.getUssdServiceOp());
    b.append(";msg=").append(message.getMessageString());

    return b.toString();
  }

  /**
   * Response types are the request type with bit 31 set, for example 0x80000004 for
   * SUBMIT_SM_RESP. Unknown types print their number.
   */
  public static String pduTypeToString(PDU pdu) {
    switch (pdu.getType()){
      case 5: return "DELIVER_SM";
      case 4: return "SUBMIT_SM";
      case 0x80000004: return "SUBMIT_SM_RESP";
      case 259: return "DATA_SM";
      case 0x80000103: return "DATA_SM_RESP";
      case 0x80000015: return "ENQUIRE_LINK_RESP";
      default: return "PDU WITH TYPE=" + pdu.getType();
    }
  }
  
}
