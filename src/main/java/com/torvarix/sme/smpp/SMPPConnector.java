/*
 * Wraps one SMPPTransceiver for a single named connection. connect turns a flat key/value
 * configuration into the transceiver's property set, with per-connection keys under
 * "smpp.connector.<name>", then builds and connects the transceiver. Messages go out through the
 * transceiver's out queue: send returns at once, while sendSync, submit_sm and data_sm block on a
 * TxOutgoingObject latch until a response, a send error or the timeout. receive polls the in
 * queue. connect must run first, because transceiver stays null until it does.
 */
package com.torvarix.sme.smpp;

import com.torvarix.sme.utils.config.ConfigException;
import com.torvarix.sme.utils.config.properties.PropertiesConfig;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import ru.aurorisoft.smpp.DataResponse;
import ru.aurorisoft.smpp.Message;
import ru.aurorisoft.smpp.PDU;
import ru.aurorisoft.smpp.SMPPException;
import ru.aurorisoft.smpp.SubmitResponse;

public class SMPPConnector {

  private static final Logger log = Logger.getLogger(SMPPConnector.class);

  private SMPPTransceiver transceiver;
  private final String connectionName;

  public SMPPConnector(String connectionName) {
    this.connectionName = connectionName;
  }


  /**
   * Copies every entry into a Properties object; Properties is a Hashtable, so a null key or value
   * throws NullPointerException here.
   */
  public void connect(Map<String, String> config) throws ConfigException, SMPPException{

    Properties properties = new Properties();
    for (Map.Entry<String, String> e : config.entrySet())
      properties.setProperty(e.getKey(), e.getValue());

    connect(properties);
  }

  public void connect(Properties properties) throws ConfigException, SMPPException {
    PropertiesConfig cfg = new PropertiesConfig(properties);

    // Per-connection keys hang off this prefix, e.g. connectionName "main" gives
    // "smpp.connector.main.host".
    String prefix = "smpp.connector."+connectionName;


    Properties smppProperties = new Properties();
    // Unprefixed settings are renamed for the transceiver, e.g. "inqueue.size" becomes
    // "messagelistener.inqueue.size" and falls back to 1000 when absent.
    smppProperties.setProperty("messagelistener.inqueue.size", cfg.getString("inqueue.size", "1000"));
    smppProperties.setProperty("connect.retry.timeout", cfg.getString("connect.retry.timeout", "5000"));
    smppProperties.setProperty("last.activity.timeout", cfg.getString("last.activity.timeout", "300000"));
    smppProperties.setProperty("inactivity.timeout", cfg.getString("inactivity.timeout", "60000"));
    smppProperties.setProperty("messagesender.max.retries", cfg.getString("max.retries", "1"));
    smppProperties.setProperty("messagesender.retry.period", cfg.getString("retry.period", "10000"));
    smppProperties.setProperty("messagesender.outqueue.size", cfg.getString("outqueue.size", "1000"));
    // send.delay has no default and is passed on only when configured.
    if(cfg.containsKey("send.delay"))
      smppProperties.setProperty("messagesender.send.delay", cfg.getString("send.delay"));




    // The bare prefix key, with no suffix, carries the connector implementation class name.
    smppProperties.setProperty(prefix, cfg.getString("class", "ru.aurorisoft.smpp.ConnectorImpl"));
    // host, port, systemId and password are read without defaults, unlike the keys below them.
    smppProperties.setProperty(prefix+".host", cfg.getString("host"));
    smppProperties.setProperty(prefix+".port", cfg.getString("port"));
    smppProperties.setProperty(prefix+".systemId", cfg.getString("systemId"));
    smppProperties.setProperty(prefix+".password", cfg.getString("password"));
    smppProperties.setProperty(prefix+".systemType", cfg.getString("systemType", ""));
    smppProperties.setProperty(prefix+".addressRange", cfg.getString("addressRange", ""));
     smppProperties.setProperty(prefix+".masks", cfg.getString("masks", "???????????????, ??????????????, ?????????????, ????????????, ???????????, ??????????, ?????????, ????????, ???????, ??????, ?????, ????, ???, ??, ?"));
    smppProperties.setProperty(prefix+".defaultSmeAddress", cfg.getString("defaultSmeAddress", ""));
    smppProperties.setProperty(prefix+".tempErrorCodes", cfg.getString("tempErrorCodes", "8,20,69,88,100,255,1027,1028,1139,1143,1179,1183,1184,1186"));
    smppProperties.setProperty(prefix+".defaultIsLatin1", cfg.getString("defaultIsLatin1", "false"));
    smppProperties.setProperty(prefix+".latin1Supported", cfg.getString("latin1Supported", "true"));
    smppProperties.setProperty(prefix+".messageRejectedByMaskErrorCode", cfg.getString("messageRejectedByMaskErrorCode", "102"));
    smppProperties.setProperty(prefix+".cutTonNpiTrID", cfg.getString("cutTonNpiTrID", "true"));
    smppProperties.setProperty(prefix+".useMessagePayloadInSubmitSM", cfg.getString("useMessagePayloadInSubmitSM", "false"));
    smppProperties.setProperty(prefix+".transitMode", cfg.getString("transitMode", "false"));
    smppProperties.setProperty(prefix+".shortcut.regexp", cfg.getString("shortcut.regexp", "\\*\\d+"));
    smppProperties.setProperty(prefix+".safeMode", cfg.getString("safeMode", "true"));
    smppProperties.setProperty(prefix+".skipReceipts", cfg.getString("skipReceipts", "false"));
    smppProperties.setProperty(prefix+".ignoredAddresses", cfg.getString("ignoredAddresses", ""));
    smppProperties.setProperty(prefix+".skipEmptySrcAddr", cfg.getString("skipEmptySrcAddr", "true"));
    smppProperties.setProperty(prefix+".skipBinary", cfg.getString("skipBinary", "true"));
    smppProperties.setProperty(prefix+".sarEnabled", cfg.getString("sarEnabled", "true"));


    // The transceiver is rebuilt on every connect call, replacing any earlier instance held in the
    // field.
    transceiver = new SMPPTransceiver(smppProperties, "");

    transceiver.connect();
  }

  public DataResponse data_sm(String sourceAddress, String destinationAddress, String text, int timeout) throws InterruptedException {
    Message msg = new Message();
    msg.setSourceAddress(sourceAddress);
    msg.setDestinationAddress(destinationAddress);
    msg.setMessageString(text);

    return data_sm(msg, timeout);
  }

  /**
   * Returns null when the out queue reports shutdown (logged), when the timeout passes first, or
   * when only a send error arrives; otherwise it returns the stored response PDU.
   */
  public PDU sendSync(Message message, int timeout) throws InterruptedException {
    TxOutgoingObject oo = new TxOutgoingObject(message);
    try {
      transceiver.getOutQueue().offer(oo);
    } catch (ShutdownedException e) {
      log.error(e);
      return null;
    }

    return oo.waitForResponse(timeout);
  }

  /**
   * The cast relies on the response for command id 259 being a DataResponse; a null result passes
   * through the cast unchanged.
   */
  public DataResponse data_sm(Message msg, int timeout) throws InterruptedException {
    // data_sm command id
    msg.setType(259);
    return (DataResponse)sendSync(msg, timeout);
  }

  public SubmitResponse submit_sm(String sourceAddress, String destinationAddress, String text, int timeout) throws InterruptedException {
    Message msg = new Message();
    msg.setSourceAddress(sourceAddress);
    msg.setDestinationAddress(destinationAddress);
    msg.setMessageString(text);

    return submit_sm(msg, timeout);
  }

  /**
   * Command id 4 is set on the caller's message itself, so a reused Message keeps this type
   * afterwards.
   */
  public SubmitResponse submit_sm(Message msg, int timeout) throws InterruptedException {
    // submit_sm command id
    msg.setType(4);
    return (SubmitResponse)sendSync(msg, timeout);
  }

  /**
   * Does not wait for a response; false means only that the out queue rejected the object as shut
   * down.
   */
  public boolean send(OutgoingObject oo) {
    try{
      transceiver.getOutQueue().offer(oo);
      return true;
    }
    catch (ShutdownedException e) {
      return false;
    }
  }

  public boolean send(Message msg) {
    return send(new OutgoingObject(msg));
  }

  /**
   * Returns null when nothing arrives within timeout milliseconds.
   */
  public Message receive(int timeout) throws InterruptedException {
    IncomingObject obj = transceiver.getInQueue().poll(timeout);

    return obj==null ? null : obj.getMessage();
  }

  public void disconnect() throws SMPPException, InterruptedException {
    transceiver.shutdown();
  }

  /**
   * Lets one sending thread wait for the transceiver's answer: the latch opens once, on a final
   * response or a send error.
   */
  public static class TxOutgoingObject extends OutgoingObject {

    private final CountDownLatch respLatch = new CountDownLatch(1);
    private PDU response;

    public TxOutgoingObject(Message message) {
      super(message);
    }

    /**
     * Responses with status class 1 are ignored and keep the latch closed, so the waiter goes on
     * waiting for a later response or the timeout.
     */
    protected void handleResponse(PDU response) {
      if (response.getStatusClass()!=1) {
        this.response = response;
        respLatch.countDown();
      }
    }

    /**
     * Opens the latch without setting response, so waitForResponse returns null.
     */
    public void handleSendError() {
      respLatch.countDown();
    }

    public PDU waitForResponse(int timeout) throws InterruptedException {
      // The await result is not checked; a timeout is seen only as response still being null.
      respLatch.await(timeout, TimeUnit.MILLISECONDS);
      return response;
    }
  }

}
