/*
 * Mutable holder for one request definition: its name, optional matching conditions on message
 * text, connector and addresses, a receipt flag, and named parameters. XmlConfigReader fills one
 * per <request> element, and the setters do no validation.
 */
package com.torvarix.sme.handler.config;

import java.util.HashMap;
import java.util.Map;

/**
 * Описание запроса: условия, которым должно соответствовать сообщение, и параметры запроса.
 */
public class SMPPRequestDescriptor {

  private String name;
  /**
   * Stays null when the request sets no pattern, as do connectorName and destinationAddress.
   */
  private String messagePattern;
  private String connectorName;
  private String destinationAddress;
  private String sourceAddress;
  /**
   * Defaults to false, and XmlConfigReader also gives false when <receipt> is missing.
   */
  private boolean receipt;
  /**
   * A repeated name overwrites the earlier value, and getParams returns this live map, so a
   * caller's changes reach the descriptor.
   */
  private final Map<String, String> params = new HashMap<String, String>();

  public String getName() {
    return name;
  }

  public void setRequestName(String name) {
    this.name = name;
  }

  public String getMessagePattern() {
    return messagePattern;
  }

  public void setMessagePattern(String messagePattern) {
    this.messagePattern = messagePattern;
  }

  public String getConnectorName() {
    return connectorName;
  }

  public void setConnectorName(String connectorName) {
    this.connectorName = connectorName;
  }

  public String getDestinationAddress() {
    return destinationAddress;
  }

  public void setDestinationAddress(String destinationAddress) {
    this.destinationAddress = destinationAddress;
  }

  public String getSourceAddress() {
    return sourceAddress;
  }

  public void setSourceAddress(String sourceAddress) {
    this.sourceAddress = sourceAddress;
  }

  public boolean isReceipt() {
    return receipt;
  }

  public void setReceipt(boolean receipt) {
    this.receipt = receipt;
  }

  public void setParam(String name, String value) {
    params.put(name, value);
  }

  public Map<String, String> getParams() {
    return params;
  }
}
