/*
 * Builds an SMPP endpoint from a Multiplexor, a MessageListener for inbound messages and a
 * MessageSender that also receives submit responses, all configured from the same properties and
 * key prefix. The constructor initialises and registers the two components. connect() must then
 * run before sending starts. The queues and lazily built monitor MBeans are exposed from the two
 * components, and shutdown() tears everything down.
 */
package com.torvarix.sme.smpp;

import com.torvarix.sme.smpp.mbeans.InQueueMonitorMBean;
import com.torvarix.sme.smpp.mbeans.OutQueueMonitorMBean;

import java.util.Properties;

import ru.aurorisoft.smpp.Multiplexor;
import ru.aurorisoft.smpp.SMPPException;

public class SMPPTransceiver {

  private Multiplexor multiplexor;
  private MessageListener messageListener;
  private MessageSender messageSender;
  private InQueueMonitorMBean inQueueMBean;
  private OutQueueMonitorMBean outQueueMBean;

  public SMPPTransceiver(Properties config, String prefix) throws SMPPException {
    this(new Multiplexor(), config, prefix);
  }

  /**
   * Order matters: each component is initialised before it is registered with the multiplexor.
   */
  public SMPPTransceiver(Multiplexor multiplexor, Properties config, String prefix) throws SMPPException {
    this.multiplexor = multiplexor;
    multiplexor.init(config, prefix);
    messageListener = new MessageListener(multiplexor);
    messageListener.init(config, prefix);
    multiplexor.setMessageListener(messageListener);

    messageSender = new MessageSender(multiplexor);
    messageSender.init(config, prefix);
    multiplexor.setResponseListener(messageSender);
  }

  public OutgoingQueue getOutQueue() {
    return messageSender.getOutQueue();
  }

  public IncomingQueue getInQueue() {
    return messageListener.getInQueue();
  }

  /**
   * Built on first call and handed to the listener, which can then report inbound activity to it.
   * Later calls return the same instance.
   */
  public InQueueMonitorMBean getInQueueMonitor() {
    if (inQueueMBean == null) {
      inQueueMBean = new InQueueMonitorMBean(messageListener.getInQueue());
      messageListener.setInQueueMonitor(inQueueMBean);
    }
    return inQueueMBean;
  }

  /**
   * Unlike the inbound monitor, this one only wraps the sender's queue and is not registered with
   * the sender.
   */
  public OutQueueMonitorMBean getOutQueueMonitor() {
    if (outQueueMBean == null)
      outQueueMBean = new OutQueueMonitorMBean(messageSender.getOutQueue());
    return outQueueMBean;
  }

  /**
   * True only if the multiplexor finds a connector registered under exactly this name.
   */
  public boolean containsConnector(String connectorName) {
    return multiplexor.lookupConnectorByName(connectorName) != null;
  }

  public void connect() throws SMPPException {
    multiplexor.connect();
    // Started after connect; the sender's queue already exists because the constructor ran init.
    messageSender.start();
  }

  /**
   * Stops intake first, then the sender thread (joined) and its queue, then the connections.
   */
  public void shutdown() throws SMPPException, InterruptedException {
    messageListener.shutdown();
    messageSender.shutdown();
    multiplexor.shutdown();
  }
}
