/*
 * Produces a field-by-field copy of an SMPP Message; the SAR slicer calls it so that each segment
 * keeps the original's addressing and options.
 */
package com.torvarix.sme.smpp;

import ru.aurorisoft.smpp.Message;

public class Utils {

  /**
   * Builds a new Message and copies each field. Optional fields are copied only when their
   * has-check reports them present, so a field absent in the source stays unset in the copy and is
   * not given a getter's default value. Connection name, addresses, payload, esm class, receipt
   * and replace flags, operator name, transaction id place, payload forcing, service type and type
   * are copied unconditionally.
   */
  public static Message cloneMessage(Message message) {
    Message msg = new Message();

    msg.setConnectionName(message.getConnectionName());
    msg.setSourceAddress(message.getSourceAddress());
    msg.setDestinationAddress(message.getDestinationAddress());
    // Payload and encoding are set together, so the copy keeps the source's encoding code.
    msg.setMessage(message.getMessage(), message.getEncoding());
    msg.setEsmClass(message.getEsmClass());
    if (message.hasImsi()) { msg.setImsi(message.getImsi());  }
    if (message.hasMscAddress()) { msg.setMscAddress(message.getMscAddress()); }
    if (message.hasSarMsgRefNum()) { msg.setSarMsgRefNum(message.getSarMsgRefNum()); }
    if (message.hasSarTotalSegments()) { msg.setSarTotalSegments(message.getSarTotalSegments()); }
    if (message.hasSarSegmentSeqnum()) { msg.setSarSegmentSeqnum(message.getSarSegmentSeqnum()); }
    if (message.hasDestAddrSubunit()) { msg.setDestAddrSubunit(message.getDestAddrSubunit()); }
    if (message.hasSetDpf()) { msg.setSetDpf(message.getSetDpf()); }
    if (message.hasUserMessageReference()) { msg.setUserMessageReference(message.getUserMessageReference()); }
    msg.setReceiptRequested(message.getReceiptRequested());
    msg.setReplaceIfPresent(message.isReplaceIfPresent());
    msg.setOperatorName(message.getOperatorName());
    if (message.hasUssdServiceOp()) { msg.setUssdServiceOp(message.getUssdServiceOp()); }
    if (message.hasProtocolId()) { msg.setProtocolId(message.getProtocolId()); }
    if (message.hasMessageState()) { msg.setMessageState(message.getMessageState()); }
    if (message.hasSourcePort()) {  msg.setSourcePort(message.getSourcePort()); }
    if (message.hasDestinationPort()) { msg.setDestinationPort(message.getDestinationPort()); }
    if (message.hasMsValidity()) { msg.setMsValidity(message.getMsValidity()); }
    if (message.hasMsMsgWaitFacilities()) { msg.setMsMsgWaitFacilities(message.getMsMsgWaitFacilities()); }
    if (message.hasItsSessionInfo()) { msg.setItsSessionInfo(message.getItsSessionInfo()); }
    if (message.hasTransactionId()) { msg.setTransactionId(message.getTransactionId()); }
    msg.setTransactionIdPlace(message.getTransactionIdPlace());
    if (message.hasAddressPrefix()) { msg.setAddressPrefix(message.getAddressPrefix()); }
    if (message.hasUserResponseCode()) { msg.setUserResponseCode(message.getUserResponseCode()); }
    if (message.hasNetworkErrorCode()) { msg.setNetworkErrorCode(message.getNetworkErrorCode()); }
    msg.setForceMessagePayload(message.isForceMessagePayload());
    msg.setServiceType(message.getServiceType());
    // Copying the type keeps the command id, for example 4 for submit_sm or 259 for data_sm as set
    // by SMPPConnector.
    msg.setType(message.getType());
    if (message.hasChargingType()) { msg.setChargingType(message.getChargingType()); }
    if (message.hasMessageTransportType()) { msg.setMessageTransportType(message.getMessageTransportType()); }
    if (message.hasMessageContentType()) { msg.setMessageContentType(message.getMessageContentType()); }
    if (message.hasExpectedMessageContentType()) { msg.setExpectedMessageContentType(message.getExpectedMessageContentType()); }
    if (message.hasExpectedMessageTransportType()) { msg.setExpectedMessageTransportType(message.getExpectedMessageTransportType()); }
    if (message.hasSdpResponseType()) {  msg.setSdpResponseType(message.getSdpResponseType()); }
    if (message.hasDeliverRoute()) { msg.setDeliverRoute(message.getDeliverRoute()); }
    if (message.hasScheduleDeliveryTime()) {  msg.setScheduleDeliveryTime(message.getScheduleDeliveryTime()); }
    if (message.hasValidityPeriod()) {  msg.setValidityPeriod(message.getValidityPeriod()); }

    return msg;
  }

}
