// Stand-in for the SMPP client library the code was written against (no registry serves it);
// the SMPP 3.4 wire format comes from jsmpp.
package ru.aurorisoft.smpp;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Category;
import org.jsmpp.DefaultPDUReader;
import org.jsmpp.DefaultPDUSender;
import org.jsmpp.PDUReader;
import org.jsmpp.PDUSender;
import org.jsmpp.PDUStringException;
import org.jsmpp.bean.AbstractSmCommand;
import org.jsmpp.bean.BindType;
import org.jsmpp.bean.Command;
import org.jsmpp.bean.ESMClass;
import org.jsmpp.bean.InterfaceVersion;
import org.jsmpp.bean.MessageRequest;
import org.jsmpp.bean.NumberingPlanIndicator;
import org.jsmpp.bean.OptionalParameter;
import org.jsmpp.bean.OptionalParameters;
import org.jsmpp.bean.RawDataCoding;
import org.jsmpp.bean.RegisteredDelivery;
import org.jsmpp.bean.TypeOfNumber;
import org.jsmpp.util.DefaultDecomposer;
import org.jsmpp.util.PDUDecomposer;

/**
 * Transceiver connection to an SMSC over TCP: binds, sends submit_sm / data_sm, reads their
 * responses and the SMSC's deliver_sm / data_sm, answers enquire_link and unbind.
 */
public class ConnectorImpl extends Connector {

  private static final Category log = Category.getInstance(ConnectorImpl.class);

  private static final int GENERIC_NACK = 0x80000000;
  private static final int SUBMIT_SM = 0x00000004;
  private static final int DELIVER_SM = 0x00000005;
  private static final int UNBIND = 0x00000006;
  private static final int ENQUIRE_LINK = 0x00000015;
  private static final int DATA_SM = 0x00000103;
  private static final int RESP = 0x80000000;

  private final PDUSender sender = new DefaultPDUSender();
  private final PDUReader reader = new DefaultPDUReader();
  private final PDUDecomposer decomposer = new DefaultDecomposer();

  private Socket socket;
  private DataInputStream in;
  private OutputStream out;
  private Thread readerThread;
  private volatile boolean bound = false;
  private int sequenceNumber = 0;
  /** Command id of each request sent, by sequence number, until it is answered. */
  private final Map<Integer, Integer> pendingRequests = new HashMap<Integer, Integer>();

  protected void connect() throws SMPPException {
    try {
      socket = new Socket(host, port);
      in = new DataInputStream(socket.getInputStream());
      out = socket.getOutputStream();
      sender.sendBind(out, BindType.BIND_TRX, nextSequenceNumber(), systemId, password, systemType,
          InterfaceVersion.IF_34, TypeOfNumber.UNKNOWN, NumberingPlanIndicator.UNKNOWN, addressRange);
      Command header = reader.readPDUHeader(in);
      reader.readPDU(in, header);
      if (header.getCommandStatus() != 0 || header.getCommandId() != (BindType.BIND_TRX.commandId() | RESP))
        throw new SMPPException("Bind of " + getName() + " to " + host + ":" + port + " failed, status " + header.getCommandStatus());
    } catch (Exception e) {
      close();
      throw e instanceof SMPPException ? (SMPPException) e : new SMPPException("Connect of " + getName() + " to " + host + ":" + port + " failed: " + e);
    }
    bound = true;
    readerThread = new Thread("SMPPReader-" + getName()) {
      public void run() {
        read();
      }
    };
    readerThread.start();
  }

  protected void shutdown() throws SMPPException {
    if (bound) {
      try {
        synchronized (this) {
          sender.sendUnbind(out, nextSequenceNumber());
        }
        readerThread.join(2000);
      } catch (Exception e) {
        log.warn("Unbind of " + getName() + " failed: " + e);
      }
    }
    bound = false;
    close();
  }

  protected synchronized void assignSequenceNumber(Message message) throws SMPPException {
    checkBound();
    message.setSequenceNumber(nextSequenceNumber());
    message.setConnectionName(getName());
    message.setConnectionId(id);
  }

  /**
   * data_sm for type 259, otherwise submit_sm.
   */
  protected synchronized void send(Message message, boolean deliveryReceipt) throws SMPPException {
    checkBound();
    List<OptionalParameter> params = new ArrayList<OptionalParameter>();
    if (message.hasSarMsgRefNum()) params.add(OptionalParameters.newSarMsgRefNum(message.getSarMsgRefNum()));
    if (message.hasSarTotalSegments()) params.add(OptionalParameters.newSarTotalSegments((int) message.getSarTotalSegments()));
    if (message.hasSarSegmentSeqnum()) params.add(OptionalParameters.newSarSegmentSeqnum((int) message.getSarSegmentSeqnum()));
    if (message.hasUssdServiceOp()) params.add(new OptionalParameter.Byte(OptionalParameter.Tag.USSD_SERVICE_OP, (byte) message.getUssdServiceOp()));
    RegisteredDelivery registeredDelivery = new RegisteredDelivery(message.getReceiptRequested() != 0 ? message.getReceiptRequested() : deliveryReceipt ? 1 : 0);
    RawDataCoding dataCoding = new RawDataCoding((byte) message.getEncoding());
    byte[] data = message.getMessage() == null ? new byte[0] : message.getMessage();
    int type = message.getType() == DATA_SM ? DATA_SM : SUBMIT_SM;
    pendingRequests.put(message.getSequenceNumber(), type);
    try {
      if (type == DATA_SM) {
        params.add(new OptionalParameter.OctetString(OptionalParameter.Tag.MESSAGE_PAYLOAD.code(), data));
        sender.sendDataSm(out, message.getSequenceNumber(), message.getServiceType(),
            TypeOfNumber.UNKNOWN, NumberingPlanIndicator.UNKNOWN, text(message.getSourceAddress()),
            TypeOfNumber.UNKNOWN, NumberingPlanIndicator.UNKNOWN, text(message.getDestinationAddress()),
            new ESMClass(message.getEsmClass()), registeredDelivery, dataCoding,
            params.toArray(new OptionalParameter[params.size()]));
      } else {
        sender.sendSubmitSm(out, message.getSequenceNumber(), message.getServiceType(),
            TypeOfNumber.UNKNOWN, NumberingPlanIndicator.UNKNOWN, text(message.getSourceAddress()),
            TypeOfNumber.UNKNOWN, NumberingPlanIndicator.UNKNOWN, text(message.getDestinationAddress()),
            new ESMClass(message.getEsmClass()), (byte) message.getProtocolId(), (byte) 0,
            message.getScheduleDeliveryTime(), message.getValidityPeriod(), registeredDelivery,
            (byte) (message.isReplaceIfPresent() ? 1 : 0), dataCoding, (byte) 0, data,
            params.toArray(new OptionalParameter[params.size()]));
      }
    } catch (PDUStringException e) {
      pendingRequests.remove(message.getSequenceNumber());
      throw new SMPPException(e);
    } catch (IOException e) {
      pendingRequests.remove(message.getSequenceNumber());
      throw new SMPPNotConnectedException(getName() + ": " + e.getMessage());
    }
  }

  /**
   * Answers a received deliver_sm or data_sm with the message's status.
   */
  protected void sendResponse(PDU response) throws SMPPException {
    writeResponse(response.getType(), response.getSequenceNumber(), response.getStatus());
  }

  private synchronized void writeResponse(int requestType, int sequenceNumber, int status) throws SMPPException {
    checkBound();
    try {
      if (requestType == DATA_SM)
        sender.sendDataSmResp(out, status, sequenceNumber, "");
      else
        sender.sendDeliverSmResp(out, status, sequenceNumber, "");
    } catch (Exception e) {
      throw new SMPPException(e);
    }
  }

  private void read() {
    try {
      while (bound) {
        Command header = reader.readPDUHeader(in);
        byte[] pdu = reader.readPDU(in, header);
        try {
          handle(header, pdu);
        } catch (Exception e) {
          log.error(getName() + ": can't handle PDU " + header, e);
        }
      }
    } catch (Exception e) {
      if (bound)
        log.error(getName() + ": connection lost", e);
    } finally {
      bound = false;
      close();
    }
  }

  private void handle(Command header, byte[] pdu) throws Exception {
    int id = header.getCommandId();
    if (id == ENQUIRE_LINK) {
      synchronized (this) {
        sender.sendEnquireLinkResp(out, header.getSequenceNumber());
      }
    } else if (id == UNBIND) {
      synchronized (this) {
        sender.sendUnbindResp(out, 0, header.getSequenceNumber());
      }
      bound = false;
    } else if (id == (UNBIND | RESP)) {
      bound = false;
    } else if (id == (SUBMIT_SM | RESP) || id == (DATA_SM | RESP) || id == GENERIC_NACK) {
      Integer request;
      synchronized (this) {
        request = pendingRequests.remove(header.getSequenceNumber());
      }
      if (request == null)
        return;
      String messageId = id == (SUBMIT_SM | RESP) ? decomposer.submitSmResp(pdu).getMessageId()
          : id == (DATA_SM | RESP) ? decomposer.dataSmResp(pdu).getMessageId() : null;
      AbstractPDU response = request == DATA_SM
          ? new DataResponse(DATA_SM | RESP, header.getSequenceNumber(), header.getCommandStatus(), messageId)
          : new SubmitResponse(SUBMIT_SM | RESP, header.getSequenceNumber(), header.getCommandStatus(), messageId);
      response.setStatusClass(statusClass(header.getCommandStatus()));
      response.setConnectionName(getName());
      response.setConnectionId(this.id);
      multiplexor.getResponseListener().handleResponse(response);
    } else if (id == DELIVER_SM || id == DATA_SM) {
      Message message = toMessage(header, id == DELIVER_SM ? decomposer.deliverSm(pdu) : decomposer.dataSm(pdu));
      try {
        multiplexor.getMessageListener().handleMessage(message);
      } catch (SMPPUserException e) {
        writeResponse(id, header.getSequenceNumber(), e.getErrorCode());
      }
    }
  }

  private Message toMessage(Command header, AbstractSmCommand command) {
    Message message = new Message();
    message.setType(header.getCommandId());
    message.setConnectionName(getName());
    message.setConnectionId(id);
    message.setSequenceNumber(header.getSequenceNumber());
    message.setSourceAddress(command.getSourceAddr());
    message.setDestinationAddress(command.getDestAddress());
    message.setServiceType(command.getServiceType());
    message.setEsmClass(command.getEsmClass() & 0xff);
    message.setReceipt((command.getEsmClass() & 0x3c) == 0x04);
    byte[] data = command instanceof MessageRequest ? ((MessageRequest) command).getShortMessage() : null;
    OptionalParameter payload = command.getOptionalParameter(OptionalParameter.Tag.MESSAGE_PAYLOAD);
    if ((data == null || data.length == 0) && payload != null)
      data = ((OptionalParameter.OctetString) payload).getValue();
    message.setMessage(data == null ? new byte[0] : data, command.getDataCoding() & 0xff);
    OptionalParameter p;
    if ((p = command.getOptionalParameter(OptionalParameter.Tag.SAR_MSG_REF_NUM)) != null)
      message.setSarMsgRefNum(((OptionalParameter.Short) p).getValue());
    if ((p = command.getOptionalParameter(OptionalParameter.Tag.SAR_TOTAL_SEGMENTS)) != null)
      message.setSarTotalSegments((short) (((OptionalParameter.Byte) p).getValue() & 0xff));
    if ((p = command.getOptionalParameter(OptionalParameter.Tag.SAR_SEGMENT_SEQNUM)) != null)
      message.setSarSegmentSeqnum((short) (((OptionalParameter.Byte) p).getValue() & 0xff));
    if ((p = command.getOptionalParameter(OptionalParameter.Tag.USSD_SERVICE_OP)) != null)
      message.setUssdServiceOp(((OptionalParameter.Byte) p).getValue() & 0xff);
    if ((p = command.getOptionalParameter(OptionalParameter.Tag.RECEIPTED_MESSAGE_ID)) != null)
      message.setReceiptedMessageId(((OptionalParameter.OctetString) p).getValueAsString());
    if ((p = command.getOptionalParameter(OptionalParameter.Tag.MESSAGE_STATE)) != null)
      message.setMessageState(((OptionalParameter.Byte) p).getValue());
    return message;
  }

  private void checkBound() throws SMPPNotConnectedException {
    if (!bound)
      throw new SMPPNotConnectedException("Connector " + getName() + " is not bound");
  }

  private synchronized int nextSequenceNumber() {
    sequenceNumber = sequenceNumber == 0x7fffffff ? 1 : sequenceNumber + 1;
    return sequenceNumber;
  }

  private static String text(String s) {
    return s == null ? "" : s;
  }

  private void close() {
    try {
      if (socket != null)
        socket.close();
    } catch (IOException e) {
    }
  }
}
