/*
 * Receives messages from the SMPP multiplexor, checks them against the settings of their
 * connection, reassembles SAR segments and puts the results on a bounded IncomingQueue for later
 * handling. init must run before handleMessage, since it creates the queue and the per-connection
 * settings. Responses go back through the multiplexor, either at once in safe mode or later when
 * the queued IncomingObject is answered, and rejections are signalled by throwing
 * SMPPUserException with a status code. shutdown clears the started flag so later messages are
 * refused.
 */
package com.torvarix.sme.smpp;

import com.torvarix.sme.smpp.mbeans.InQueueMonitorMBean;
import com.torvarix.sme.utils.config.ConfigException;
import com.torvarix.sme.utils.config.properties.PropertiesConfig;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Category;

import ru.aurorisoft.smpp.Message;
import ru.aurorisoft.smpp.Multiplexor;
import ru.aurorisoft.smpp.SMPPException;
import ru.aurorisoft.smpp.SMPPUserException;

public class MessageListener implements ru.aurorisoft.smpp.MessageListener {

  private static final Category log = Category.getInstance(MessageListener.class);
  private static final int IN_QUEUE_DEFAULT_CAPACITY = 1000;

  private final Multiplexor multiplexor;
  private IncomingQueue inQueue = null;
  private Map<String, ConnectionProperties> connProps;
  private InQueueMonitorMBean inQueueMonitor;

  /**
   * Volatile so a shutdown from one thread is seen by receiving threads without locking.
   */
  private volatile boolean started;


  public MessageListener(Multiplexor multiplexor) {
    this.multiplexor = multiplexor;
    started = true;
  }

  public void init(Properties properties, String prefix) throws SMPPException {

    try {
      PropertiesConfig propertyConfig = new PropertiesConfig(properties);

      final int maxSize = propertyConfig.getInt(prefix + "messagelistener.inqueue.size", IN_QUEUE_DEFAULT_CAPACITY);
      inQueue = new IncomingQueue(maxSize);

      Set<String> connectionNames = new HashSet<String>(10);
      Set<String> allProperties = (Set<String>) (Set) propertyConfig.keySet();
      for (String key : allProperties) {
        // A key counts as a connection when it is exactly prefix plus smpp.connector. plus letters
        // and digits: with prefix sme., the key sme.smpp.connector.main yields connection main,
        // while sme.smpp.connector.main.safeMode does not match.
        if (key.matches(prefix + "smpp.connector.([a-zA-Z]|[0-9])*"))
          connectionNames.add(key.substring((prefix + "smpp.connector.").length()));
      }
      connProps = new HashMap<String,ConnectionProperties>(10);
      
      List<String> defaultList = Collections.emptyList();
      for (String connection : connectionNames) {
        ConnectionProperties cp = new ConnectionProperties();
        cp.setSkipReceipts(propertyConfig.getBool(prefix + "smpp.connector." + connection + ".skipReceipts", false));
        // Empty source addresses and binary messages are skipped unless configured otherwise; the
        // other filters and SAR are off by default.
        cp.setSkipEmptySrcAddress(propertyConfig.getBool(prefix + "smpp.connector." + connection + ".skipEmptySrcAddr", true));
        cp.setSkipBinary(propertyConfig.getBool(prefix + "smpp.connector." + connection + ".skipBinary", true));
        cp.setSafeMode(propertyConfig.getBool(prefix + "smpp.connector." + connection + ".safeMode", false));
        cp.setIgnoredSourceAddresses(propertyConfig.getStringList(prefix + "smpp.connector." + connection + ".ignoredAddresses", ",", defaultList));
        cp.setSarEnabled(propertyConfig.getBool(prefix + "smpp.connector." + connection + ".sarEnabled", false));
        cp.setSarTimeout(propertyConfig.getInt(prefix + "smpp.connector." + connection + ".sarTimeout", 60000)); // One minute
        connProps.put(connection, cp);
      }

    } catch (ConfigException e) {
      // Configuration errors surface as SMPPException carrying only the message text.
      throw new SMPPException(e.getMessage());
    }
  }

  public void shutdown() {
    started = false;
  }

  /**
   * Checks run in order: ignored source, receipt, empty source, binary; the first hit throws with
   * code 0 and a reason that handleMessage only writes to the debug log.
   */
  private static void validateMessage(Message message, ConnectionProperties props) throws SMPPUserException {

    if (props.isAddressIgnored(message.getSourceAddress()))
      throw new SMPPUserException(0, "Source addr in ignored list");

    if (props.isSkipReceipts() && message.isReceipt())
      throw new SMPPUserException(0, "Msg is receipt");

    if (props.isSkipEmptySrcAddress()) {
      // An address ending with '.' or '+' carries no number and counts as empty
      String srcAddr = message.getSourceAddress();
      // For example 79. and 79+ count as empty, while +79 does not, because its last plus is not
      // the final character.
      boolean skip = srcAddr == null || srcAddr.trim().length() == 0;
      if (!skip)
        skip = srcAddr.lastIndexOf('.') >= 0 && srcAddr.lastIndexOf('.') + 1 == srcAddr.length();
      if (!skip)
        skip = srcAddr.lastIndexOf('+') >= 0 && srcAddr.lastIndexOf('+') + 1 == srcAddr.length();
      if (skip)
        throw new SMPPUserException(0, "Src addr is empty");
    }

    if (props.isSkipBinary() && message.getEncoding() == 4)
      throw new SMPPUserException(0, "Msg has binary encoding");
  }

  private static void removeObsoleteSarObjects(ConnectionProperties cp) {
    SarAssembler sarAssembler = cp.getSarAssembler();
    // Every expired partial group has each segment received so far answered with status 102; a
    // failing response is logged and the remaining groups are still answered.
    for (AssembledIncomingObject assembledIncomingObject : sarAssembler.removeObseletes()) {
      try {
        assembledIncomingObject.respond(102);
      } catch (SMPPException e) {
        log.error(e);
      }
    }
  }

  private IncomingObject createIncomingObject(final Message message, final ConnectionProperties props) {

    IncomingObject incomingObject = null;
    // SAR handling needs all three SAR fields and a total of 1 to 255 segments; anything else is
    // treated as a single message.
    if (props.isSarEnabled() && message.hasSarMsgRefNum() && message.hasSarTotalSegments() && message.hasSarSegmentSeqnum()
        && message.getSarTotalSegments() >= 1 && message.getSarTotalSegments() <= 255) {
      SarAssembler sarAssembler = props.getSarAssembler();
      AssembledIncomingObject assembledIncomingObject = sarAssembler.get(message);
      if (assembledIncomingObject == null) {
        assembledIncomingObject = new AssembledIncomingObject(
            message.getSourceAddress(), message.getDestinationAddress(), message.getSarMsgRefNum(), message.getSarTotalSegments()) {

          // In safe mode the response was already sent on receipt, so per-segment answers are
          // suppressed here.
          protected void _respond(Message m, int status) throws SMPPException {
            if (!props.isSafeMode())
              sendResponse(m, status);
          }
        };
        sarAssembler.add(assembledIncomingObject);
      }
      assembledIncomingObject.add(message);
      // Returns null while segments are missing; a complete group is removed from the assembler
      // before it is handed out.
      if (assembledIncomingObject.isComplete()) {
        sarAssembler.remove(assembledIncomingObject);
        incomingObject = assembledIncomingObject;
      }
    } else {
      incomingObject = new SingleIncomingObject(message) {
        protected void _respond(Message m, int status) throws SMPPException {
          if (!props.isSafeMode())
            sendResponse(m, status);
        }
      };
    }

    return incomingObject;
  }

  public boolean handleMessage(Message message) throws SMPPUserException {

    ConnectionProperties props = connProps.get(message.getConnectionName());
    // Unknown connections are refused with code 101 even in safe mode, because this throw sits
    // outside the catch blocks below.
    if (props == null)
      throw new SMPPUserException(101, "Unknown connection " + message.getConnectionName());

    // Safe mode answers DELIVER_SM and DATA_SM (types 5 and 259) with status 0 before any check,
    // so the sender sees success even if the message is then skipped or dropped.
    if (props.isSafeMode() && (message.getType() == 5 || message.getType() == 259)) {
      try {
        sendResponse(message, 0);
      } catch (SMPPException e) {
        log.error(e);
      }
    }

    if (props.isSarEnabled()) {
      try {
        // Expired SAR groups are purged on each incoming message of a SAR-enabled connection;
        // errors here never stop the message being handled.
        removeObsoleteSarObjects(props);
      } catch (Throwable e) {
        log.error(e);
      }
    }

    try {
      try {
        validateMessage(message, props);
      } catch (SMPPUserException e) {
        if (log.isDebugEnabled())
          log.debug("Skip msg:" + MessagePrintUtils.msgToString(message) + ". Reason:" + e.getMessage());
        throw e;
      }

      if (log.isDebugEnabled())
        log.debug("Rcvd msg:" + MessagePrintUtils.msgToString(message));

      // Checked after validation, so after shutdown an invalid message still gets its validation
      // code rather than 101.
      if (!started) {
        log.warn("Input queue is locked");
        throw new SMPPUserException(101);
      }

      IncomingObject incomingObject = createIncomingObject(message, props);
      // A segment still being assembled is accepted without queueing. A full queue rejects with
      // code 20, for a completed SAR message on all its segments.
      if (incomingObject != null && !inQueue.offer(incomingObject)) {
        log.warn("Incoming queue overflow");
        if (inQueueMonitor != null)
          inQueueMonitor.notifyOverflow();
        // For a completed SAR group every held segment, the current one included, is answered with
        // 20 and the method returns false instead of throwing.
        if (incomingObject instanceof AssembledIncomingObject) {
          incomingObject.respond(20);
          return false;
        }
        throw new SMPPUserException(20);
      }

      return true;

    } catch (SMPPUserException e) {
      // The rethrow keeps only the error code; in safe mode the rejection is swallowed and the
      // method returns false.
      if (!props.isSafeMode())
        throw new SMPPUserException(e.getErrorCode());

    } catch (Throwable e) {
      log.error("Unexpected exception", e);
      if (!props.isSafeMode())
        throw new SMPPUserException(101);

    }

    return false;
  }

  /**
   * Failures other than SMPPException are logged and not passed on, so callers only ever see
   * SMPPException.
   */
  private void sendResponse(Message m, int status) throws SMPPException {
    try {
      m.setStatus(status);
      if (log.isDebugEnabled())
        log.debug("DELIVER_SM_RESP:" + MessagePrintUtils.pduToString(m));
      multiplexor.sendResponse(m);

    } catch (SMPPException e) {
      log.error("Send resp err:" + MessagePrintUtils.pduToString(m), e);
      throw new SMPPException(e);

    } catch (Throwable e) {
      log.error("Unexpected exception", e);
    }
  }

  public IncomingQueue getInQueue() {
    return inQueue;
  }

  public void setInQueueMonitor(InQueueMonitorMBean inQueueMonitor) {
    this.inQueueMonitor = inQueueMonitor;
  }
}
