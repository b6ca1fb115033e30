/*
 * Sends outgoing messages through a background thread that takes them from a delayed queue, picks
 * a connector and sends each message asynchronously, while the message stays queued with a retry
 * time. The matching submit or data response, delivered to handleResponse, removes the message; a
 * temporary error status puts it back for another attempt, and if no response arrives before the
 * retry time the thread picks the message up again. init must run before start so the retry
 * settings are set, and start can be called only once because a Java thread cannot be restarted.
 * stop refuses new messages but lets the thread drain what is queued, and join waits for that.
 */
package com.torvarix.sme.utils.smpp;

import com.torvarix.sme.utils.config.ConfigException;
import com.torvarix.sme.utils.config.properties.PropertiesConfig;

import org.apache.log4j.Category;

import ru.aurorisoft.smpp.AbstractPDU;
import ru.aurorisoft.smpp.Connector;
import ru.aurorisoft.smpp.Message;
import ru.aurorisoft.smpp.Multiplexor;
import ru.aurorisoft.smpp.PDU;
import ru.aurorisoft.smpp.ResponseListener;
import ru.aurorisoft.smpp.SMPPException;
import ru.aurorisoft.smpp.SMPPNotConnectedException;

public class MessageSender implements ResponseListener {

  private static final Category log = Category.getInstance(MessageSender.class);

  private final OutgoingQueue outQueue = new OutgoingQueue();
  private final Multiplexor multiplexor;
  private final Thread workThread;
  private int maxRetries;
  private int retryInterval;
  /**
   * volatile because the work thread reads it in its loop while start and stop write it from other
   * threads.
   */
  private volatile boolean started;

  public MessageSender(Multiplexor multiplexor) {
    this.multiplexor = multiplexor;
    this.workThread = new Thread(new Work());
    started =  false;
  }

  public void init(PropertiesConfig config, String prefix) throws SMPPException {
    try {
      maxRetries = config.getInt(prefix + "messagesender.max.retries");
      // Used as milliseconds, since it is added to the current time when a message is requeued.
      retryInterval = config.getInt(prefix + "messagesender.retry.period");
    } catch (ConfigException e) {
      throw new SMPPException(e.getMessage());
    }
  }

  public synchronized void start() {
    started = true;
    workThread.start();
  }

  public synchronized void stop() {
    started = false;
    // Only new offers are refused; the work thread keeps sending what is already queued and exits
    // once the queue is empty.
    outQueue.shutdown();
  }

  // Not synchronized, so responses still reach handleResponse while the work thread drains.
  public void join() throws InterruptedException {
    if (!workThread.isAlive())
      return;
    workThread.join();
  }

  private class Work implements Runnable {
    public void run() {
      OutgoingObject obj = null;
      // Keeps running after stop until the queue is empty; poll is given a 10000 timeout, so an
      // idle thread goes back to checking this condition after each empty poll.
      while (started || !outQueue.isEmpty()) {
        try {
          obj = outQueue.poll(10000);
          if (obj == null)
            continue;
          // repeatNumber counts attempts made so far: with maxRetries 3, attempts run at counts 0
          // through 3 and the fifth fails, so a message is sent at most maxRetries + 1 times, and
          // one carrying a USSD service op at most twice.
          if (obj.getRepeatNumber() > maxRetries ||
              (obj.getMessage().hasUssdServiceOp() && obj.getRepeatNumber() > 1))
            throw new SMPPException("Max attempts reached");
          // The route is chosen only on the first attempt and stored as the connection name, so
          // retries use the same connector.
          if (obj.getRepeatNumber() == 0) {
            Connector connector = lookupConnector(obj.getMessage());
            if (connector == null)
              throw new SMPPException("No route found");
            obj.getMessage().setConnectionName(connector.getName());
          }
          obj.setRepeatNumber(obj.getRepeatNumber() + 1);
          // Requeued with its retry time before sending, so a lost response or a failed send leads
          // to another attempt; a response removes it again.
          outQueue.offer(obj, System.currentTimeMillis() + retryInterval);
          if (log.isDebugEnabled())
            log.debug("Send msg async:" + MessagePrintUtils.msgToString(obj.getMessage()));
          try {
            // A not-connected error here or when sending is treated as temporary: the message
            // stays queued until its retry time.
            multiplexor.assingSequenceNumber(obj.getMessage(), obj.getMessage().getConnectionName());
          } catch (SMPPNotConnectedException e) {
            log.error("Send msg temp err:" + MessagePrintUtils.msgToString(obj.getMessage()), e);
            continue;
          }
          try {
            multiplexor.sendMessage(obj.getMessage(), obj.getMessage().getConnectionName(), false);
          } catch (SMPPNotConnectedException e) {
            log.error("Send msg temp err:" + MessagePrintUtils.msgToString(obj.getMessage()), e);
            continue;
          }
        } catch (SMPPException e) {
          // A permanent failure takes the message out of the queue and hands it to its
          // handleSendError.
          if (obj != null) {
            log.error("Send msg perm err:" + MessagePrintUtils.msgToString(obj.getMessage()), e);
            outQueue.remove(obj);
            obj.handleSendError();
          } else
            log.error("Send msg perm err", e);
        } catch (Throwable e) {
          log.error("Unexpected exception", e);
        }
      }
    }
  }

  /**
   * Only submit and data responses are handled, matched to their message by connection id and
   * sequence number; other PDU types are ignored.
   */
  public synchronized void handleResponse(PDU pdu) throws SMPPException {
    try {
      if (pdu.getType() == 0x80000004 ||
          pdu.getType() == 0x80000103) {
        if (log.isDebugEnabled())
          log.debug(MessagePrintUtils.pduTypeToString(pdu) + " handled: "
                  + MessagePrintUtils.pduToString((AbstractPDU) pdu));
        OutgoingObject outObj = outQueue.remove(pdu.getConnectionId(), pdu.getSequenceNumber());
        if (outObj != null) {
          // Status class 1 is logged as a temporary error and the message goes back for another
          // attempt after retryInterval, which counts toward maxRetries; any other status ends the
          // message through its handleResponse.
          if (pdu.getStatusClass() == 1) {
            log.warn("Temp err:" + MessagePrintUtils.pduToString((AbstractPDU) pdu));
            outQueue.offer(outObj, System.currentTimeMillis() + retryInterval);
          } else {
            outObj.handleResponse(pdu);
          }
        } else
          log.warn("Out obj:" + pdu.getConnectionId() + ":" + pdu.getSequenceNumber() + " not found");
      }
    } catch (Throwable e) {
      log.error("Unexpected exception", e);
      // Any failure, including one from the object's own handler, is logged and rethrown as
      // SMPPException.
      throw new SMPPException(e);
    }
  }

  /**
   * Tries the connection name first, then routing by destination address, then the connector named
   * after the last ':' of the source address, so source "abc:main" picks connector main; a
   * non-null destination decides alone, even when routing finds nothing.
   */
  private Connector lookupConnector(Message message) {
    Connector connector = multiplexor.lookupConnectorByName(message.getConnectionName());
    if (connector != null)
      return connector;
    if (message.getDestinationAddress() != null)
      return multiplexor.lookupConnector(message.getDestinationAddress());
    String connectorName = message.getSourceAddress();
    if (connectorName.lastIndexOf(":") > -1)
      return multiplexor.lookupConnectorByName(connectorName.substring(connectorName.lastIndexOf(":") + 1));
    return null;
  }

  public OutgoingQueue getOutQueue() {
    return outQueue;
  }

}
