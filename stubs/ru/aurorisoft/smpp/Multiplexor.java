// Stand-in for the SMPP client library the code was written against (no registry serves it).
package ru.aurorisoft.smpp;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Holds the SMPP connections named in the settings and routes messages, responses and received
 * messages between them and the code's listeners.
 */
public class Multiplexor {

  private final Map<String, Connector> connectors = new LinkedHashMap<String, Connector>();
  private MessageListener messageListener;
  private ResponseListener responseListener;

  /**
   * Makes one connector for each key {@code <prefix>smpp.connector.<name>}; its value is the
   * connector class and the keys below it ({@code .host}, {@code .port}, ...) its settings.
   * Connectors are made in name order.
   */
  public void init(Properties config, String prefix) throws SMPPException {
    String connectorKey = prefix + "smpp.connector.";
    for (String key : new TreeSet<String>(config.stringPropertyNames())) {
      String name = key.substring(Math.min(key.length(), connectorKey.length()));
      if (!key.startsWith(connectorKey) || !name.matches("[a-zA-Z0-9]+"))
        continue;
      Connector connector;
      try {
        connector = (Connector) Class.forName(config.getProperty(key).trim()).newInstance();
      } catch (Exception e) {
        throw new SMPPException(e);
      }
      connector.init(this, name, connectors.size(), config, key + ".");
      connectors.put(name, connector);
    }
  }

  public void setMessageListener(MessageListener messageListener) {
    this.messageListener = messageListener;
  }

  public void setResponseListener(ResponseListener responseListener) {
    this.responseListener = responseListener;
  }

  MessageListener getMessageListener() {
    return messageListener;
  }

  ResponseListener getResponseListener() {
    return responseListener;
  }

  public void connect() throws SMPPException {
    for (Connector connector : connectors.values())
      connector.connect();
  }

  public void shutdown() throws SMPPException {
    for (Connector connector : connectors.values())
      connector.shutdown();
  }

  public Connector lookupConnectorByName(String name) {
    return name == null ? null : connectors.get(name);
  }

  /**
   * The first connector, in name order, one of whose masks fits the destination.
   */
  public Connector lookupConnector(String destinationAddress) {
    for (Connector connector : connectors.values())
      if (connector.serves(destinationAddress))
        return connector;
    return null;
  }

  public void assignSequenceNumber(Message message) throws SMPPException {
    assingSequenceNumber(message, message.getConnectionName());
  }

  public void assingSequenceNumber(Message message, String connectorName) throws SMPPException {
    connector(connectorName).assignSequenceNumber(message);
  }

  public void sendMessage(Message message, String connectorName, boolean deliveryReceipt) throws SMPPException {
    connector(connectorName).send(message, deliveryReceipt);
  }

  /**
   * Answers a received message (deliver_sm or data_sm) with its status, on the connection it came
   * through.
   */
  public void sendResponse(PDU response) throws SMPPException {
    connector(((AbstractPDU) response).getConnectionName()).sendResponse(response);
  }

  private Connector connector(String name) throws SMPPException {
    Connector connector = lookupConnectorByName(name);
    if (connector == null)
      throw new SMPPNotConnectedException("Unknown connector " + name);
    return connector;
  }
}
