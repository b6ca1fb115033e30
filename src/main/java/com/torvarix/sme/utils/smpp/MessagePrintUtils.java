/*
 * Formats PDUs and messages as short semicolon-separated strings for log lines, and maps the PDU
 * type codes used by the sender and listener to readable names.
 */
package com.torvarix.sme.utils.smpp;

import ru.aurorisoft.smpp.AbstractPDU;
import ru.aurorisoft.smpp.Message;
import ru.aurorisoft.smpp.PDU;

class MessagePrintUtils {

    /**
     * Gives the connection name and id, sequence number and status, for example
     * conn=main:2;sn=15;status=0.
     */
    public static String pduToString(AbstractPDU pdu) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("conn=").append(pdu.getConnectionName()).append(':').append(pdu.getConnectionId());
        buffer.append(";sn=").append(pdu.getSequenceNumber());
        buffer.append(";status=").append(pdu.getStatus());
        return buffer.toString();
    }

    /**
     * Includes the message text and both addresses, so debug logs built with it contain message
     * content.
     */
    public static String msgToString(Message message) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("conn=").append(message.getConnectionName()).append(':').append(message.getConnectionId());
        buffer.append(";sn=").append(message.getSequenceNumber());
        buffer.append(";oa=").append(message.getSourceAddress());
        buffer.append(";da=").append(message.getDestinationAddress());
        buffer.append(";ussd_op=").append(message.getUssdServiceOp());
        buffer.append(";msg=").append(message.getMessageString());
        return buffer.toString();
    }

    /**
     * Only the listed types get a name; any other type prints its numeric code, as in PDU WITH
     * TYPE=6.
     */
    public static String pduTypeToString(PDU message) {
        switch (message.getType()) {
            case 5:
                return "DELIVER_SM";
            case 259:
                return "DATA_SM";
            case 0x80000103:
                return "DATA_SM_RESP";
            case 4:
                return "SUBMIT_SM";
            case 0x80000004:
                return "SUBMIT_SM_RESP";
            case 0x80000015:
                return "ENQUIRE_LINK_RESP";
            default:
                return "PDU WITH TYPE=" + message.getType();
        }
    }
}
