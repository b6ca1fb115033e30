/*
 * Runs the whole container: one Multiplexor is shared by a MessageListener, which fills the
 * incoming queue, and a MessageSender, which drains the outgoing queue, with the ContainerEngine
 * between the two queues. init must come before start. It reads the container XML for the services
 * config path and the pool size, loads the SMPP properties, wires listener and sender into the
 * multiplexor and initializes the engine last. stop shuts the parts down along the message flow,
 * so work already queued is finished.
 */
package com.torvarix.sme.smppcontainer;

import com.torvarix.sme.utils.smpp.MessageListener;
import com.torvarix.sme.utils.smpp.MessageSender;
import com.torvarix.sme.utils.smpp.OutgoingQueue;
import com.torvarix.sme.utils.config.ConfigException;
import com.torvarix.sme.utils.config.properties.PropertiesConfig;
import com.torvarix.sme.utils.config.xml.XmlConfig;

import java.io.File;

import org.apache.log4j.Category;

import ru.aurorisoft.smpp.Multiplexor;
import ru.aurorisoft.smpp.SMPPException;

public class SMPPServiceContainer {

  private static Category log = Category.getInstance(SMPPServiceContainer.class);

  private final ContainerEngine engine;

  private final Multiplexor multiplexor;
  private final MessageListener listener;
  private final MessageSender sender;

  /**
   * The engine gets the listener's incoming queue and the sender's outgoing queue, which ties the
   * three together.
   */
  public SMPPServiceContainer(Multiplexor multiplexor) {
    this.multiplexor = multiplexor;
    listener = new MessageListener(multiplexor);
    sender = new MessageSender(multiplexor);
    engine = new ContainerEngine(listener.getInQueue(), sender.getOutQueue());
  }

  public SMPPServiceContainer() {
    this(new Multiplexor());
  }

  public void init(String configFile, String smppConfigFile) throws SMPPServiceContainerException {

    log.info("Initializing container...");

    XmlConfig containerConfig = new XmlConfig(new File(configFile));
    String servicesConfigFile;
    int poolSize;
    try {
      containerConfig.load();
      // servicesConfig and poolSize are both required; a missing one aborts init before any SMPP
      // setup.
      if (containerConfig.getParam("servicesConfig") == null) {
        log.error("servicesConfig param not found");
        throw new SMPPServiceContainerException("servicesConfig param not found");
      }
      servicesConfigFile = containerConfig.getParam("servicesConfig").getString();

      if (containerConfig.getParam("poolSize") == null) {
        log.error("poolSize param not found");
        throw new SMPPServiceContainerException("poolSize param not found");
      }
      poolSize = containerConfig.getParam("poolSize").getInt();
    } catch (ConfigException e) {
      log.error("Initialization error.", e);
      throw new SMPPServiceContainerException(e);
    }
    log.debug("Container config loaded.");
    PropertiesConfig smppConfig = null;
    try {
      smppConfig = new PropertiesConfig(smppConfigFile);
    } catch (ConfigException ex) {
      log.error("smpp.properties read error", ex);
      throw new SMPPServiceContainerException(ex);
    }
    log.debug("SMPP configuration loaded.");
    try {
      // The same properties, with an empty prefix, configure listener, sender and multiplexor;
      // registering listener and sender on the multiplexor links incoming messages and responses
      // to the queues.
      listener.init(smppConfig, "");
      sender.init(smppConfig, "");
      multiplexor.init(smppConfig, "");
      multiplexor.setMessageListener(listener);
      multiplexor.setResponseListener(sender);      
    } catch (SMPPException ex) {
      log.error("Initialization error.", ex);
      throw new SMPPServiceContainerException(ex);
    }
    log.debug("SMPP multiplexor initialized.");
    try {
      engine.init(servicesConfigFile, poolSize);
    } catch (SMPPServiceContainerException e) {
      log.error("Initialization error.", e);
      throw new SMPPServiceContainerException(e);
    }
    log.debug("Container initialized.");
  }

  /**
   * Lets outside code queue messages through the same sender the services use.
   */
  public OutgoingQueue getOutgoingQueue()    {
    return sender.getOutQueue();
  }

  /**
   * The engine starts before the multiplexor connects, so messages are consumed as soon as they
   * arrive. If connecting fails, the engine, listener and sender are stopped again.
   */
  public void start() throws SMPPServiceContainerException {
    engine.start();
    log.debug("Container engine started.");
    try {
      listener.start();
      sender.start();
      multiplexor.connect();
    } catch (SMPPException e) {
      log.error("SMPP Multiplexor connection error", e);
      engine.stop();
      listener.stop();
      sender.stop();
      throw new SMPPServiceContainerException(e);
    }
    log.debug("SMPP multiplexor started.");
    log.info("Container successfully started.");
  }

  /**
   * The listener stops first, so no new messages enter; engine join then drains the incoming queue
   * and waits for every task; the sender is stopped only afterwards, so no task adds to the
   * outgoing queue after it. An interrupted join is only logged and shutdown continues.
   */
  public void stop() {
    listener.stop();
    engine.stop();
    try {
      engine.join();
    } catch (InterruptedException e) {
      log.error(e);
    }
    log.debug("Engine stopped.");
    sender.stop();
    try {
      sender.join();
    } catch (InterruptedException e) {
      log.error(e);
    }
    try {
      multiplexor.shutdown();
    } catch (SMPPException ex) {
      log.error("Multiplexor shutdown error.", ex);
    }
    log.debug("Multiplexor shutdowned.");
    log.info("Container succesfully stopped.");
  }

  /**
   * The optional first argument is the container XML and the optional second one the SMPP
   * properties; a missing one defaults to a file under conf/. main returns after a successful
   * start and leaves the started threads running.
   */
  public static void main(String[] args) {
    String configFile;
    if (args.length == 0) {
      log.debug("Config file not specified. Use 'conf/smppcontainer.xml'");
      configFile = "conf/smppcontainer.xml";
    } else {
      configFile = args[0];
      log.debug("Use " + configFile + " as config file");
    }
    String smppConfigFile;
    if (args.length < 2) {
      log.debug("SMPP Config file not specified. Use 'conf/smpp.properties'");
      smppConfigFile = "conf/smpp.properties";
    } else {
      smppConfigFile = args[1];
      log.debug("Use " + smppConfigFile + " as config file");
    }
    
    SMPPServiceContainer container = new SMPPServiceContainer();
    try {
      container.init(configFile, smppConfigFile);
    } catch (SMPPServiceContainerException e) {
      e.printStackTrace();
      return;
    }
    try {
      container.start();
    } catch (SMPPServiceContainerException e) {
      e.printStackTrace();
      return;
    }
  }
}
