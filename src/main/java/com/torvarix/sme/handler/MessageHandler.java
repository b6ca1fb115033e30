/*
 * Builds the request-processing engine from an XML config that names a services config file, a
 * request handling strategy and a thread count. The services config is turned into a
 * RequestToServiceMap, and either a ThreadPoolHandler or a GreedyConsumersHandler then takes
 * requests from the incoming queue through that map. start and shutdown pass straight to the
 * chosen handler, and getHandlerMBean wraps it for JMX. main wires everything to an
 * SMPPTransceiver's queues, registers three MBeans, connects, and only then starts the handler.
 */
package com.torvarix.sme.handler;

import com.torvarix.sme.handler.config.ServicesConfig;
import com.torvarix.sme.handler.config.ServicesConfigReader;
import com.torvarix.sme.handler.handlers.GreedyConsumersHandler;
import com.torvarix.sme.handler.handlers.Handler;
import com.torvarix.sme.handler.handlers.ThreadPoolHandler;
import com.torvarix.sme.handler.mbeans.HandlerMBean;
import com.torvarix.sme.smpp.IncomingQueue;
import com.torvarix.sme.smpp.OutgoingQueue;
import com.torvarix.sme.smpp.SMPPTransceiver;
import com.torvarix.sme.utils.config.ConfigException;
import com.torvarix.sme.utils.config.properties.PropertiesConfig;
import com.torvarix.sme.utils.config.xml.XmlConfig;

import java.io.File;
import java.lang.management.ManagementFactory;

import javax.management.DynamicMBean;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/** Класс является оболочкой для Handler */
public class MessageHandler {

  private final Handler handler;
  /**
   * Created on the first getHandlerMBean call and reused by later calls.
   */
  private HandlerMBean handlerMBean;

  /**
   *
   * @param configPath - путь к конфигурационному файлу
   * @param incomingQueue - входящая очередь сообщений
   * @param outgoingQueue - исходющая очередь сообщений
   * @throws HandlerException - ошибка во время инициализации обработчика
   */
  public MessageHandler(String configPath, IncomingQueue incomingQueue, OutgoingQueue outgoingQueue) throws HandlerException {
    XmlConfig c = new XmlConfig();
    String servicesConfigPath;
    String requestHandleStrategy;
    int threadsNumber;
    try {
      c.load(new File(configPath));
      servicesConfigPath = c.getString("servicesConfig");
      requestHandleStrategy = c.getString("requestHandleStrategy");
      // The comparison ignores case, so "ThreadPool" is accepted. This HandlerException is not a
      // ConfigException, so it leaves the constructor directly, before the services config is
      // read.
      if (!requestHandleStrategy.equalsIgnoreCase("threadPool") && !requestHandleStrategy.equalsIgnoreCase("greedyConsumer"))
        throw new HandlerException("Unknown requestHandleStrategy value: " + requestHandleStrategy + ". Should be threadPool or greedyConsumer");
      threadsNumber = c.getInt("threadsNumber");
    } catch (ConfigException e) {
      // Each config layer has its own ConfigException type, and each is wrapped so that callers
      // only deal with HandlerException.
      throw new HandlerException(e);
    }

    ServicesConfig servicesConfig;
    try {
      servicesConfig = ServicesConfigReader.readConfig(servicesConfigPath);
    } catch (com.torvarix.sme.handler.config.ConfigException e) {
      throw new HandlerException(e);
    }

    RequestToServiceMap r2sMap = new RequestToServiceMap(servicesConfig, outgoingQueue);
    // Because the earlier check rejected every other value, anything other than threadPool here
    // means greedyConsumer.
    if (requestHandleStrategy.equalsIgnoreCase("threadPool"))
      handler = new ThreadPoolHandler(threadsNumber, incomingQueue, r2sMap);
    else
      handler = new GreedyConsumersHandler(threadsNumber, incomingQueue, r2sMap);
  }

  public void start() {
    handler.start();
  }

  public void shutdown() throws InterruptedException {
    handler.shutdown();
  }

  public DynamicMBean getHandlerMBean() {
    // Lazy creation, so the MBean exists only if someone asks for it.
    if (handlerMBean == null) {
      handlerMBean = new HandlerMBean(handler);
    }
    return handlerMBean;
  }

  public static void main(String [] args) {
    try {
      // Reads conf/ relative to the working directory.
      SMPPTransceiver transceiver = new SMPPTransceiver(new PropertiesConfig("conf/smpp.properties"), "");
      MessageHandler messageHandler = new MessageHandler("conf/config.xml", transceiver.getInQueue(), transceiver.getOutQueue());
      MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
      // The object names are fixed, so a second registration in the same JVM throws, and that
      // exception is caught below.
      mbeanServer.registerMBean(messageHandler.getHandlerMBean(), new ObjectName("com.torvarix.sme:type=MessageHandler"));
      mbeanServer.registerMBean(transceiver.getInQueueMonitor(), new ObjectName("com.torvarix.sme:type=InQueueMonitor"));
      mbeanServer.registerMBean(transceiver.getOutQueueMonitor(), new ObjectName("com.torvarix.sme:type=OutQueueMonitor"));
      // Connects first, so a failed connect leaves no handler threads running.
      transceiver.connect();
      messageHandler.start();
    } catch (Exception e) {
      // Any startup failure is only printed, and main returns; nothing is retried.
      e.printStackTrace();
    }
  }
}
