// Stand-in for the SMPP client library the code was written against (no registry serves it).
package ru.aurorisoft.smpp;

import com.cloudhopper.commons.charset.CharsetUtil;
import com.cloudhopper.commons.charset.GSMCharset;

import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Set;

/**
 * A short message (submit_sm, deliver_sm or data_sm) with its optional parameters. Each optional
 * parameter counts as present once its setter has been called.
 */
public class Message extends AbstractPDU {

  private static final Charset LATIN1 = Charset.forName("ISO-8859-1");
  private static final Charset UCS2 = Charset.forName("UTF-16BE");

  private final Set<String> present = new HashSet<String>();

  private String sourceAddress;
  private String destinationAddress;
  private byte[] message;
  private int encoding;
  private int esmClass;
  private boolean receipt;
  private String receiptedMessageId;
  private int receiptRequested;
  private boolean replaceIfPresent;
  private String operatorName;
  private int transactionIdPlace;
  private boolean forceMessagePayload;
  private String serviceType;

  private String imsi;
  private String mscAddress;
  private short sarMsgRefNum;
  private short sarTotalSegments;
  private short sarSegmentSeqnum;
  private int destAddrSubunit;
  private int setDpf;
  private int userMessageReference;
  private int ussdServiceOp;
  private int protocolId;
  private byte messageState;
  private int sourcePort;
  private int destinationPort;
  private int msValidity;
  private int msMsgWaitFacilities;
  private int itsSessionInfo;
  private String transactionId;
  private String addressPrefix;
  private int userResponseCode;
  private int networkErrorCode;
  private int chargingType;
  private int messageTransportType;
  private int messageContentType;
  private int expectedMessageContentType;
  private int expectedMessageTransportType;
  private int sdpResponseType;
  private String deliverRoute;
  private String scheduleDeliveryTime;
  private String validityPeriod;

  public String getSourceAddress() { return sourceAddress; }
  public void setSourceAddress(String sourceAddress) { this.sourceAddress = sourceAddress; }

  public String getDestinationAddress() { return destinationAddress; }
  public void setDestinationAddress(String destinationAddress) { this.destinationAddress = destinationAddress; }

  public byte[] getMessage() { return message; }

  /**
   * @param encoding data coding of the bytes: 0 GSM 03.38 (a septet a byte), 3 ISO-8859-1, 4 binary, 8 UCS-2
   */
  public void setMessage(byte[] message, int encoding) {
    this.message = message;
    this.encoding = encoding;
  }

  public int getEncoding() { return encoding; }

  /**
   * Text in the GSM alphabet when every character is in it, else in UCS-2.
   */
  public void setMessageString(String text) {
    if (GSMCharset.canRepresent(text))
      setMessage(CharsetUtil.encode(text, CharsetUtil.CHARSET_GSM), 0);
    else
      setMessage(text.getBytes(UCS2), 8);
  }

  public String getMessageString() {
    if (message == null)
      return null;
    if (encoding == 0)
      return CharsetUtil.decode(message, CharsetUtil.CHARSET_GSM);
    return new String(message, encoding == 8 ? UCS2 : LATIN1);
  }

  public int getEsmClass() { return esmClass; }
  public void setEsmClass(int esmClass) { this.esmClass = esmClass; }

  /**
   * The short message starts with a user data header (UDHI bit of esm_class).
   */
  public boolean hasUDH() { return (esmClass & 0x40) != 0; }

  public boolean isReceipt() { return receipt; }
  public void setReceipt(boolean receipt) { this.receipt = receipt; }

  public String getReceiptedMessageId() { return receiptedMessageId; }
  public void setReceiptedMessageId(String receiptedMessageId) { this.receiptedMessageId = receiptedMessageId; }

  public int getReceiptRequested() { return receiptRequested; }
  public void setReceiptRequested(int receiptRequested) { this.receiptRequested = receiptRequested; }

  public boolean isReplaceIfPresent() { return replaceIfPresent; }
  public void setReplaceIfPresent(boolean replaceIfPresent) { this.replaceIfPresent = replaceIfPresent; }

  public String getOperatorName() { return operatorName; }
  public void setOperatorName(String operatorName) { this.operatorName = operatorName; }

  public int getTransactionIdPlace() { return transactionIdPlace; }
  public void setTransactionIdPlace(int transactionIdPlace) { this.transactionIdPlace = transactionIdPlace; }

  public boolean isForceMessagePayload() { return forceMessagePayload; }
  public void setForceMessagePayload(boolean forceMessagePayload) { this.forceMessagePayload = forceMessagePayload; }

  public String getServiceType() { return serviceType; }
  public void setServiceType(String serviceType) { this.serviceType = serviceType; }

  public boolean hasImsi() { return present.contains("imsi"); }
  public String getImsi() { return imsi; }
  public void setImsi(String imsi) { this.imsi = imsi; present.add("imsi"); }

  public boolean hasMscAddress() { return present.contains("mscAddress"); }
  public String getMscAddress() { return mscAddress; }
  public void setMscAddress(String mscAddress) { this.mscAddress = mscAddress; present.add("mscAddress"); }

  public boolean hasSarMsgRefNum() { return present.contains("sarMsgRefNum"); }
  public short getSarMsgRefNum() { return sarMsgRefNum; }
  public void setSarMsgRefNum(short sarMsgRefNum) { this.sarMsgRefNum = sarMsgRefNum; present.add("sarMsgRefNum"); }

  public boolean hasSarTotalSegments() { return present.contains("sarTotalSegments"); }
  public short getSarTotalSegments() { return sarTotalSegments; }
  public void setSarTotalSegments(short sarTotalSegments) { this.sarTotalSegments = sarTotalSegments; present.add("sarTotalSegments"); }

  public boolean hasSarSegmentSeqnum() { return present.contains("sarSegmentSeqnum"); }
  public short getSarSegmentSeqnum() { return sarSegmentSeqnum; }
  public void setSarSegmentSeqnum(short sarSegmentSeqnum) { this.sarSegmentSeqnum = sarSegmentSeqnum; present.add("sarSegmentSeqnum"); }

  public boolean hasDestAddrSubunit() { return present.contains("destAddrSubunit"); }
  public int getDestAddrSubunit() { return destAddrSubunit; }
  public void setDestAddrSubunit(int destAddrSubunit) { this.destAddrSubunit = destAddrSubunit; present.add("destAddrSubunit"); }

  public boolean hasSetDpf() { return present.contains("setDpf"); }
  public int getSetDpf() { return setDpf; }
  public void setSetDpf(int setDpf) { this.setDpf = setDpf; present.add("setDpf"); }

  public boolean hasUserMessageReference() { return present.contains("userMessageReference"); }
  public int getUserMessageReference() { return userMessageReference; }
  public void setUserMessageReference(int userMessageReference) { this.userMessageReference = userMessageReference; present.add("userMessageReference"); }

  public boolean hasUssdServiceOp() { return present.contains("ussdServiceOp"); }
  public int getUssdServiceOp() { return ussdServiceOp; }
  public void setUssdServiceOp(int ussdServiceOp) { this.ussdServiceOp = ussdServiceOp; present.add("ussdServiceOp"); }

  public boolean hasProtocolId() { return present.contains("protocolId"); }
  public int getProtocolId() { return protocolId; }
  public void setProtocolId(int protocolId) { this.protocolId = protocolId; present.add("protocolId"); }

  public boolean hasMessageState() { return present.contains("messageState"); }
  public byte getMessageState() { return messageState; }
  public void setMessageState(byte messageState) { this.messageState = messageState; present.add("messageState"); }

  public boolean hasSourcePort() { return present.contains("sourcePort"); }
  public int getSourcePort() { return sourcePort; }
  public void setSourcePort(int sourcePort) { this.sourcePort = sourcePort; present.add("sourcePort"); }

  public boolean hasDestinationPort() { return present.contains("destinationPort"); }
  public int getDestinationPort() { return destinationPort; }
  public void setDestinationPort(int destinationPort) { this.destinationPort = destinationPort; present.add("destinationPort"); }

  public boolean hasMsValidity() { return present.contains("msValidity"); }
  public int getMsValidity() { return msValidity; }
  public void setMsValidity(int msValidity) { this.msValidity = msValidity; present.add("msValidity"); }

  public boolean hasMsMsgWaitFacilities() { return present.contains("msMsgWaitFacilities"); }
  public int getMsMsgWaitFacilities() { return msMsgWaitFacilities; }
  public void setMsMsgWaitFacilities(int msMsgWaitFacilities) { this.msMsgWaitFacilities = msMsgWaitFacilities; present.add("msMsgWaitFacilities"); }

  public boolean hasItsSessionInfo() { return present.contains("itsSessionInfo"); }
  public int getItsSessionInfo() { return itsSessionInfo; }
  public void setItsSessionInfo(int itsSessionInfo) { this.itsSessionInfo = itsSessionInfo; present.add("itsSessionInfo"); }

  public boolean hasTransactionId() { return present.contains("transactionId"); }
  public String getTransactionId() { return transactionId; }
  public void setTransactionId(String transactionId) { this.transactionId = transactionId; present.add("transactionId"); }

  public boolean hasAddressPrefix() { return present.contains("addressPrefix"); }
  public String getAddressPrefix() { return addressPrefix; }
  public void setAddressPrefix(String addressPrefix) { this.addressPrefix = addressPrefix; present.add("addressPrefix"); }

  public boolean hasUserResponseCode() { return present.contains("userResponseCode"); }
  public int getUserResponseCode() { return userResponseCode; }
  public void setUserResponseCode(int userResponseCode) { this.userResponseCode = userResponseCode; present.add("userResponseCode"); }

  public boolean hasNetworkErrorCode() { return present.contains("networkErrorCode"); }
  public int getNetworkErrorCode() { return networkErrorCode; }
  public void setNetworkErrorCode(int networkErrorCode) { this.networkErrorCode = networkErrorCode; present.add("networkErrorCode"); }

  public boolean hasChargingType() { return present.contains("chargingType"); }
  public int getChargingType() { return chargingType; }
  public void setChargingType(int chargingType) { this.chargingType = chargingType; present.add("chargingType"); }

  public boolean hasMessageTransportType() { return present.contains("messageTransportType"); }
  public int getMessageTransportType() { return messageTransportType; }
  public void setMessageTransportType(int messageTransportType) { this.messageTransportType = messageTransportType; present.add("messageTransportType"); }

  public boolean hasMessageContentType() { return present.contains("messageContentType"); }
  public int getMessageContentType() { return messageContentType; }
  public void setMessageContentType(int messageContentType) { this.messageContentType = messageContentType; present.add("messageContentType"); }

  public boolean hasExpectedMessageContentType() { return present.contains("expectedMessageContentType"); }
  public int getExpectedMessageContentType() { return expectedMessageContentType; }
  public void setExpectedMessageContentType(int expectedMessageContentType) { this.expectedMessageContentType = expectedMessageContentType; present.add("expectedMessageContentType"); }

  public boolean hasExpectedMessageTransportType() { return present.contains("expectedMessageTransportType"); }
  public int getExpectedMessageTransportType() { return expectedMessageTransportType; }
  public void setExpectedMessageTransportType(int expectedMessageTransportType) { this.expectedMessageTransportType = expectedMessageTransportType; present.add("expectedMessageTransportType"); }

  public boolean hasSdpResponseType() { return present.contains("sdpResponseType"); }
  public int getSdpResponseType() { return sdpResponseType; }
  public void setSdpResponseType(int sdpResponseType) { this.sdpResponseType = sdpResponseType; present.add("sdpResponseType"); }

  public boolean hasDeliverRoute() { return present.contains("deliverRoute"); }
  public String getDeliverRoute() { return deliverRoute; }
  public void setDeliverRoute(String deliverRoute) { this.deliverRoute = deliverRoute; present.add("deliverRoute"); }

  public boolean hasScheduleDeliveryTime() { return present.contains("scheduleDeliveryTime"); }
  public String getScheduleDeliveryTime() { return scheduleDeliveryTime; }
  public void setScheduleDeliveryTime(String scheduleDeliveryTime) { this.scheduleDeliveryTime = scheduleDeliveryTime; present.add("scheduleDeliveryTime"); }

  public boolean hasValidityPeriod() { return present.contains("validityPeriod"); }
  public String getValidityPeriod() { return validityPeriod; }
  public void setValidityPeriod(String validityPeriod) { this.validityPeriod = validityPeriod; present.add("validityPeriod"); }
}
