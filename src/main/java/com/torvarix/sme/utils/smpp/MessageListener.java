/*
 * Receives incoming SMPP messages, filters them by per-connection settings read from the
 * configuration, reassembles segmented messages and puts finished incoming objects on a bounded
 * queue for consumers. init must run before handleMessage, because it builds the connection map,
 * and start opens the queue; before that, or after stop, messages are refused. Each accepted
 * message is recorded by connection id and sequence number until its incoming object sends a
 * response, which keeps the same PDU from being queued twice. In safe mode a connection's messages
 * are acknowledged with status 0 on arrival, and later responses and errors are not sent back.
 */
package com.torvarix.sme.utils.smpp;

import com.torvarix.sme.utils.config.ConfigException;
import com.torvarix.sme.utils.config.properties.PropertiesConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Category;

import ru.aurorisoft.smpp.Message;
import ru.aurorisoft.smpp.Multiplexor;
import ru.aurorisoft.smpp.SMPPException;
import ru.aurorisoft.smpp.SMPPUserException;

public class MessageListener implements ru.aurorisoft.smpp.MessageListener {

  private static final Category log = Category.getInstance(MessageListener.class);
  /**
   * Bounds how many finished incoming objects can wait for consumers; once it is reached,
   * handleMessage rejects new ones.
   */
  private static final int IN_QUEUE_CAPACITY = 10000;

  private final Multiplexor multiplexor;
  private final IncomingQueue inQueue = new IncomingQueue(IN_QUEUE_CAPACITY);
  /**
   * Keys, in connection-id:sequence-number form, of accepted messages whose response has not been
   * sent yet; an entry leaves when the incoming object's sendResponseInt runs.
   */
  private final Set processedMessages = new HashSet();
  private Map<String, ConnectionProperties> connProps;
  private boolean started;

  public MessageListener(Multiplexor multiplexor) {
    this.multiplexor = multiplexor;
    started = false;
  }

  /**
   * Connector names come from keys of the form smpp.connector.NAME where NAME is only letters and
   * digits, so a key such as smpp.connector.main.safeMode does not match because of its dot and
   * adds no connector.
   */
  public void init(PropertiesConfig config, String prefix) throws SMPPException {
    try {
      Set<String> connectionNames = new HashSet<String>();
      for (Iterator iter=config.keySet().iterator(); iter.hasNext();) {
        String key = (String) iter.next();
        if (key.matches("smpp.connector.([a-zA-Z]|[0-9])*"))  {
          String connectionName = key.substring("smpp.connector.".length());
          connectionNames.add(connectionName);
        }
      }
      this.connProps = new HashMap<String, ConnectionProperties>();
      for (Iterator<String> iter=connectionNames.iterator(); iter.hasNext();) {
        String connectionName = iter.next();
        ConnectionProperties p = new ConnectionProperties();
        // A ConfigException from any of these reads aborts init as an SMPPException with the same
        // message, leaving connProps holding only the connectors read so far.
        p.setSkipReceipts(config.getBool("smpp.connector." + connectionName + ".skipReceipts"));
        p.setSkipEmptySrcAddress(config.getBool("smpp.connector." + connectionName + ".skipEmptySrcAddr"));
        p.setSkipBinary(config.getBool("smpp.connector." + connectionName + ".skipBinary"));
        p.setSafeMode(config.getBool("smpp.connector." + connectionName + ".safeMode"));
        p.setIgnoredSourceAddresses(Arrays.asList(config.getStringList("smpp.connector." + connectionName +
                                                         ".ignoredAddresses", ",")));
        p.setSarTimeout(config.getInt("smpp.connector." + connectionName + ".sarTimeout", 60000));
        this.connProps.put(connectionName, p);
      }
    } catch (ConfigException e) {
      throw new SMPPException(e.getMessage());
    }
  }

  public synchronized void start() {
    started = true;
  }

  public synchronized void stop() {
    started = false;
  }

  /**
   * Each failed rule throws with error code 0 and a reason; handleMessage logs the reason at debug
   * level and, outside safe mode, rethrows with the code alone.
   */
  private void validateMessage(Message msg, ConnectionProperties cp) throws SMPPUserException {
    if (cp.isAddressIgnored(msg.getSourceAddress()))
      throw new SMPPUserException(0, "Source addr in ignored list");
    if (cp.isSkipReceipts() && msg.isReceipt())
      throw new SMPPUserException(0, "Msg is receipt");
    if (cp.isSkipEmptySrcAddress()) {
      String source = msg.getSourceAddress();
      // An address also counts as empty when it ends with '.' or '+': "1.1." and "+" are skipped,
      // while "+7" passes because its '+' is not the last character.
      boolean skip = source==null || source.trim().equals("");
      if (!skip)
        skip = (source.lastIndexOf('.') >= 0 && source.lastIndexOf('.')+1 == source.length()) ||
                (source.lastIndexOf('+') >= 0 && source.lastIndexOf('+')+1 == source.length());
      if (skip)
        throw new SMPPUserException(0, "Src addr is empty");
    }
    // Encoding value 4 is the one rejected as binary, as the exception text says.
    if (cp.isSkipBinary() && msg.getEncoding() == 0x04)
      throw new SMPPUserException(0, "Msg has binary encoding");
  }

  /**
   * Calls respond(102) on each partial segmented message whose deadline has passed; a failed
   * response is only logged, so the rest are still answered.
   */
  private void removeObsoleteSarObjects(ConnectionProperties cp) {
    for (Iterator<AssembledIncomingObject> iter=cp.getSarAssembler().removeObseletes().iterator(); iter.hasNext();) {
      AssembledIncomingObject inObj = iter.next();
      try {
        inObj.respond(102);
      } catch (SMPPException e) {
        log.error(e);
      }
    }
  }

  /**
   * Returns null while a segmented message still lacks parts; otherwise it returns an incoming
   * object whose response callback clears the message key from processedMessages and, outside safe
   * mode, sends the PDU response.
   */
  private IncomingObject createIncomingObject(final Message msg, final ConnectionProperties cp) {
    // Only a message with all three SAR fields and a positive segment total is treated as a
    // segment; any other message, even one with some SAR fields, is queued on its own.
    if (msg.hasSarMsgRefNum() && msg.hasSarTotalSegments() && msg.hasSarSegmentSeqnum()
        && msg.getSarTotalSegments() > 0) {
      final SarAssembler assembler = cp.getSarAssembler();
      // Segments are grouped by source address, destination address and reference number, so the
      // first segment creates the group and later ones join it.
      AssembledIncomingObject inObj = assembler.get(msg);
      boolean created = false;
      if (inObj == null) {
        created = true;
        inObj = new AssembledIncomingObject(msg.getSourceAddress(), msg.getDestinationAddress(),
                                            msg.getSarMsgRefNum(), msg.getSarTotalSegments()) {
          protected void sendResponseInt(Message msg, int status) throws SMPPException {
            processedMessages.remove(createMsgKey(msg));
            if (!cp.isSafeMode()) {
              sendResponse(msg, status);
            }
          }
        };
      }
      inObj.add(msg);
      // The group is registered after its first segment is added, so its expiry deadline counts
      // from that moment.
      if (created)
        assembler.add(inObj);
      if (inObj.isComplete()) {
        // A finished group leaves the assembler together with its deadline, so it cannot later be
        // expired and answered with 102 after being queued.
        assembler.remove(inObj);
        return inObj;
      }
      return null;
    }
    return new SingleIncomingObject(msg) {
      protected void sendResponseInt(Message msg, int status) throws SMPPException {
        processedMessages.remove(createMsgKey(msg));
        if (!cp.isSafeMode()) {
          sendResponse(msg, status);
        }
      }
    };
  }

  /**
   * For connection id 3 and sequence number 17 the key is "3:17"; a sequence number alone can
   * repeat across connections.
   */
  private static String createMsgKey(Message msg) {
    StringBuffer b = new StringBuffer();
    b.append(msg.getConnectionId()).append(':').append(msg.getSequenceNumber());
    return b.toString();
  }

  /**
   * Returns true when the message was accepted, whether queued or held as a segment, and false for
   * a duplicate or a case already answered; an SMPPUserException tells the caller to reject the
   * PDU with its code. Messages are handled one at a time under this object's lock.
   */
  public synchronized boolean handleMessage(Message msg) throws SMPPUserException {
    ConnectionProperties cp = connProps.get(msg.getConnectionName());
    if (cp == null)
      throw new SMPPUserException(101, "Unknown connection " + msg.getConnectionName());
    // Safe mode acknowledges before any check, so the sender sees success even when the message is
    // dropped later.
    if (cp.isSafeMode()) {
      try {
        sendResponse(msg, 0);
      } catch (SMPPException e) {
        log.error(e);
      }
    }
    // Expiry runs on each incoming message of that connection, and no failure in it stops the
    // message from being handled.
    try {
      removeObsoleteSarObjects(cp);
    } catch (Throwable e) {
      log.error(e);
    }
    try {
      try {
        validateMessage(msg, cp);
      } catch (SMPPUserException e) {
        if (log.isDebugEnabled())
          log.debug("Skip msg:" + MessagePrintUtils.msgToString(msg) + ". Reason:" + e.getMessage());
        throw e;
      }
      if (log.isDebugEnabled())
        log.debug("Rcvd msg:" + MessagePrintUtils.msgToString(msg));
      String msgKey = createMsgKey(msg);
      // A message that was accepted and is still waiting for its response is ignored, with false
      // and no new response.
      if (processedMessages.contains(msgKey))
        return false;
      // Checked after validation and duplicate detection, so a filtered message is still refused
      // with its own reason while the listener is stopped.
      if (!started) {
        log.warn("Input queue is locked");
        throw new SMPPUserException(101);
      }
      final IncomingObject inObj = createIncomingObject(msg, cp);
      // A null result, a segment still waiting for the rest, is accepted even when the queue is
      // full; checking capacity first means the offer below does not fail silently.
      if (inObj != null && inQueue.remainingCapacity() == 0) {
        log.warn("Incoming queue overflow");
        // A completed SAR message has left the assembler, so all its segments are answered here.
        if (inObj instanceof AssembledIncomingObject) {
          inObj.respond(20);
          return false;
        }
        // The key has not been recorded yet, so a resend of this message can still be accepted
        // later.
        throw new SMPPUserException(20);
      }
      // The key is recorded even for a segment held by the assembler, so a repeated segment is
      // dropped as a duplicate.
      processedMessages.add(msgKey);
      if (inObj != null)
        inQueue.offer(inObj);
      return true;
    } catch (SMPPUserException e) {
      if (!cp.isSafeMode())
        throw new SMPPUserException(e.getErrorCode());
    } catch (Throwable e) {
      // Any other failure becomes code 101 outside safe mode.
      log.error("Unexpected exception", e);
      if (!cp.isSafeMode())
        throw new SMPPUserException(101);
    }
    return false;
  }

  /**
   * SMPP failures are logged and rethrown wrapped; any other Throwable is only logged, so the
   * caller sees success.
   */
  private void sendResponse(Message msg, int status) throws SMPPException {
    try {
      msg.setStatus(status);
      if (log.isDebugEnabled())
        log.debug("DELIVER_SM_RESP:" + MessagePrintUtils.pduToString(msg));
      multiplexor.sendResponse(msg);
    } catch (SMPPException e) {
      log.error("Send resp err:" + MessagePrintUtils.pduToString(msg), e);
      throw new SMPPException(e);
    } catch (Throwable e) {
      log.error("Unexpected exception", e);
    }
  }

  /**
   * Consumers take incoming objects from this queue, the same instance for the listener's whole
   * lifetime.
   */
  public IncomingQueue getInQueue() {
    return inQueue;
  }

}
