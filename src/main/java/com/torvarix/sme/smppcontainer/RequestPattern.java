/*
 * Decides whether an incoming SMPP message belongs to one configured request and extracts that
 * request's named parameters. matches tests the message against each criterion that is set, and
 * buildRequest wraps the incoming object with the name and the values got from each RequestParam.
 * ContainerEngine fills one instance per configured request through the setters and addParam, then
 * only reads it from pool threads.
 */
package com.torvarix.sme.smppcontainer;

import com.torvarix.sme.smppcontainer.params.RequestParam;
import com.torvarix.sme.utils.smpp.IncomingObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import ru.aurorisoft.smpp.Message;

public class RequestPattern {

  private String name;
  private Pattern messagePattern;
  private String connectorName;
  private String destinationAddress;

  private boolean receipt;

  private Map<String, RequestParam> params = new HashMap<String, RequestParam>();

  public void addParam(String name, RequestParam param) {
    params.put(name, param);
  }

  /**
   * Each unset criterion (null pattern, connector or address) is skipped, so a pattern with
   * nothing set matches every message.
   */
  public boolean matches(Message message) {
    // The whole lowercased text must match: pattern "bal (\\d+)" matches "BAL 42", while a literal
    // "Bal" in a pattern never matches without a case-insensitive flag.
    if (messagePattern != null)
      if (!messagePattern.matcher(message.getMessageString().toLowerCase()).matches())
        return false;

    if (connectorName != null)
      if (!(message.getConnectionName().equalsIgnoreCase(connectorName)))
        return false;

    if (destinationAddress != null)
      if (!(message.getDestinationAddress().equalsIgnoreCase(destinationAddress)))
        return false;

    // receipt true requires a receipt message; receipt false accepts receipts and ordinary
    // messages alike.
    if (receipt && !message.isReceipt())
      return false;
    
    return true;
  }

  /**
   * A null value becomes "" because Properties, being a Hashtable, rejects null values.
   */
  public Properties getParameters(Message message) {

    Properties result = new Properties();
    for (Iterator<Map.Entry<String, RequestParam>> iter = params.entrySet().iterator(); iter.hasNext();) {
      Map.Entry<String,RequestParam> entry = iter.next();
      String paramName = entry.getKey();
      RequestParam param = entry.getValue();
      String value = param.getValue(message);
      result.setProperty(paramName, value != null ? value : "");
    }
    return result;
  }

  /**
   * Parameters are evaluated once, at the moment the request is built.
   */
  public SMPPRequest buildRequest(IncomingObject inObj) {
    return new SMPPRequestImpl(name, inObj, getParameters(inObj.getMessage()));
  }

  public void setConnectorName(String connector) {
    connectorName = connector;
  }

  public String getDestinationAddress() {
    return destinationAddress;
  }

  public void setDestinationAddress(String destinationAddress) {
    this.destinationAddress = destinationAddress;
  }

  public String getMessagePattern() {
    return messagePattern.pattern();
  }

  public void setMessagePattern(String messagePattern) {
    this.messagePattern = messagePattern == null? null : Pattern.compile(messagePattern);
  }

  public boolean isReceipt() {
    return receipt;
  }

  public void setReceipt(boolean receipt) {
    this.receipt = receipt;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }
}
