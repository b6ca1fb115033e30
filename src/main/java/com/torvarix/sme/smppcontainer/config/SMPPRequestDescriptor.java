/*
 * Plain bean that holds a request's name, its matching conditions and its parameters. Setters
 * store values as given, with no checks. Strings and params stay null, and receipt stays false,
 * until they are set.
 */
package com.torvarix.sme.smppcontainer.config;

import java.util.Properties;

/**
 * Описание запроса: условия, которым должно соответствовать сообщение, и параметры запроса.
 */
public class SMPPRequestDescriptor {

  private String name;
  private String messagePattern;
  private String connectorName;
  private String destinationAddress;
  private boolean receipt;
  /**
   * Stays null until setParams is called.
   */
  private Properties params;

  public String getName() {
    return name;
  }

  /**
   * This setter writes the same field that getName reads, even though the two names differ.
   */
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

  public boolean isReceipt() {
    return receipt;
  }

  public void setReceipt(boolean receipt) {
    this.receipt = receipt;
  }

  /**
   * Returns the stored Properties object itself, so a caller's changes show through this
   * descriptor.
   */
  public Properties getParams() {
    return params;
  }

  public void setParams(Properties params) {
    this.params = params;
  }
}
