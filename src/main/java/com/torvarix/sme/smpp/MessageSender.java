/*
 * Sends outgoing SMPP messages through a Multiplexor, retries them, and matches their submit and
 * data responses. A single sender thread polls the OutgoingQueue, resolves a connector on the
 * first attempt, assigns a sequence number, requeues the object with a retry deadline and then
 * sends it. handleResponse removes the pending entry by connection id and sequence number, which
 * cancels that retry, and requeues the entry on a temporary error. Objects that run out of
 * attempts, have no route or cannot be requeued are removed and get handleSendError. init must run
 * before start or shutdown, because it creates the queue.
 */
package com.torvarix.sme.smpp;

import com.torvarix.sme.utils.config.ConfigException;
import com.torvarix.sme.utils.config.properties.PropertiesConfig;

import java.util.Properties;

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

  private OutgoingQueue outQueue;
  private final Multiplexor multiplexor;
  private final Sender sender;

  /**
   * retryInterval is the number of milliseconds added to the current time on each requeue;
   * sendDelay is a per-message pause in milliseconds, and 0 turns it off.
   */
  private int maxRetries, retryInterval, sendDelay;

  public MessageSender(Multiplexor multiplexor) {
    this.multiplexor = multiplexor;
    sender = new Sender();
  }

  /**
   * max.retries and retry.period have no default here; send.delay defaults to 0 and outqueue.size
   * to 1000. A ConfigException is rethrown as an SMPPException carrying only its message.
   */
  public void init(Properties props, String prefix) throws SMPPException {
    try {
      PropertiesConfig config = new PropertiesConfig(props);
      maxRetries = config.getInt(prefix+"messagesender.max.retries");
      retryInterval = config.getInt(prefix+"messagesender.retry.period");
      sendDelay = config.getInt(prefix+"messagesender.send.delay", 0);
      outQueue = new OutgoingQueue(config.getInt(prefix+"messagesender.outqueue.size", 1000));
    } catch (ConfigException e) {
      throw new SMPPException(e.getMessage());
    }
  }

  public void start() {
    sender.start();
  }
  
  /**
   * The thread reads the flag only between polls, so join can wait up to the 10 s poll timeout.
   * The queue is shut down last, and after that offer throws ShutdownedException.
   */
  public void shutdown() throws InterruptedException {
    sender.shutdown();
    sender.join();
    outQueue.shutdown();
  }

  private class Sender extends Thread {

    private volatile boolean started = true;
    
    public Sender() {
      setName("SMPPSender");
    }

    public void shutdown() {
      started = false;
    }

    public void run() {
      OutgoingObject obj = null;
      while (started) {
        try {
          obj = outQueue.poll(10000);
          if (obj == null) continue;
          long startNanos = System.nanoTime();
          // Attempts count from 0, so with maxRetries 3 a message goes out at counts 0 to 3 and
          // fails when polled at 4. A message with a USSD service operation fails when polled at
          // count 2, so it gets at most two sends.
          if (obj.getRepeatNumber() > maxRetries || obj.getMessage().hasUssdServiceOp() && obj.getRepeatNumber() > 1)
            throw new SMPPException("Max attempts reached");
          // The route is chosen once and stored as the connection name, so every retry uses the
          // same connection.
          if (obj.getRepeatNumber() == 0) {
            Connector connector = lookupConnector(obj.getMessage());
            if (connector == null)
              throw new SMPPException("No route found");
            obj.getMessage().setConnectionName(connector.getName());
          }
          if (log.isDebugEnabled())
            log.debug("Send msg async:" + MessagePrintUtils.msgToString(obj.getMessage()));

          try {
            multiplexor.assingSequenceNumber(obj.getMessage(), obj.getMessage().getConnectionName());         
          } catch (SMPPNotConnectedException e) {
            log.error("Send msg tmp err:" + MessagePrintUtils.msgToString(obj.getMessage()), e);
            continue;
          } finally {
            // Runs even when no sequence number could be assigned, so the attempt is counted and
            // retried after retryInterval. Queuing before sendMessage lets a response that arrives
            // at once find the entry. A queue filled meanwhile is a permanent error.
            obj.setRepeatNumber(obj.getRepeatNumber()+1);
            if (!outQueue.offer(obj, System.currentTimeMillis() + retryInterval))
              throw new SMPPException("Out queue is full");
          }
          try {
            // A not-connected error is only logged; the object is already queued and comes back
            // after retryInterval unless a response removes it first.
            multiplexor.sendMessage(obj.getMessage(), obj.getMessage().getConnectionName(), false);
          } catch (SMPPNotConnectedException e) {
            log.error("Send msg temp err:" + MessagePrintUtils.msgToString(obj.getMessage()), e);
          }
          // Sleeps while elapsed is under sendDelay plus 0.5 ms. With sendDelay 5 and 1.2 ms
          // elapsed, it sleeps 4 ms plus 200000 ns.
          if (sendDelay > 0) {
            long elapsed = System.nanoTime() - startNanos;
            if (sendDelay * 1000 * 1000 > elapsed - 500*1000)
              Thread.sleep(sendDelay - elapsed / (1000*1000), (int)(elapsed % (1000*1000)));
          }
        } catch (SMPPException e) {
          // Removal uses the message's current connection id and sequence number, and if nothing
          // is queued under them only handleSendError runs. Errors from that hook are logged so
          // the loop keeps going.
          log.error("Send msg perm err:" + MessagePrintUtils.msgToString(obj.getMessage()), e);
          outQueue.remove(obj);
          try {
            obj.handleSendError();
          } catch (Throwable e1) {
            log.error("Handle send err : " + e1.getMessage(), e1);
          }
        } catch (Throwable e) {
          log.error("Unexpected exception", e);
        }
      }
    }
  }

  /**
   * Any other response type except enquire_link_resp is only logged. A matched entry is removed
   * before its retry is due, so the sender won't resend it; a response with no entry is logged and
   * dropped.
   */
  public void handleResponse(PDU pdu) throws SMPPException {
    try {
      // 0x80000004 = submit_sm_resp, 0x80000103 = data_sm_resp
      if (pdu.getType() == 0x80000004
          || pdu.getType() == 0x80000103) {
        if (log.isDebugEnabled())
          log.debug(MessagePrintUtils.pduTypeToString(pdu)+" handled: "+
              MessagePrintUtils.pduToString((AbstractPDU) pdu));
        OutgoingObject obj = outQueue.remove(pdu.getConnectionId(), pdu.getSequenceNumber());
        if (obj == null) {
          log.warn("Out obj: conn=" + pdu.getConnectionId() + "; seqNum="+pdu.getSequenceNumber()+" not found.");
          return;
        }
        try {
          // The object's hook sees every matched response, temporary errors included, before any
          // requeue.
          obj.handleResponse(pdu);
        } catch (Throwable e) {
          log.error("Handle resp err: "+e.getMessage(), e);
        }
        // Status class 1 is a temporary error. The object is requeued with the same repeatNumber,
        // and the next attempt assigns a sequence number again; if the queue is full, it fails.
        if (pdu.getStatusClass() == 1) {
          log.warn("Temp err:" + MessagePrintUtils.pduToString((AbstractPDU) pdu));
          if (!outQueue.offer(obj, System.currentTimeMillis() + retryInterval))
            obj.handleSendError();
        }
      } else if (pdu.getType() != 0x80000015) { // 0x80000015 = enquire_link_resp
        log.warn("Unknown resp PDU: conn="+pdu.getConnectionId()+"; sn="+pdu.getSequenceNumber()+"; type="+Integer.toHexString(pdu.getType()));
      }
    } catch (Throwable e) {
      // Errors, including ShutdownedException from the requeue, are logged and rethrown wrapped in
      // an SMPPException.
      log.error("Unexpected exception", e);
      throw new SMPPException(e);
    }
  }
  
  /**
   * Tries in order the connector named on the message, then routing by destination address, then
   * the text after the last ':' of the source address as a connector name; for source 123:smsc1
   * that name is smsc1. A non-null destination with no route gives null without trying the source.
   */
  private Connector lookupConnector(Message m) {
    Connector conn = multiplexor.lookupConnectorByName(m.getConnectionName());
    if (conn != null) return conn;
    if (m.getDestinationAddress() != null)
      return multiplexor.lookupConnector(m.getDestinationAddress());
    String from = m.getSourceAddress();
    if (from.lastIndexOf(':') > -1)
      return multiplexor.lookupConnectorByName(from.substring(from.lastIndexOf(':')+1));
    return null;
  }
  
  public OutgoingQueue getOutQueue() {
    return outQueue;
  }
}
