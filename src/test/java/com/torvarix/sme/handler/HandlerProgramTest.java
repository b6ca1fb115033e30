/*
 * Runs a MessageHandler the way MessageHandler.main wires it, against the SMSC from
 * SmscTestSupport. Each test writes a handler config into the temporary folder and builds an
 * SMPPTransceiver. It hands the transceiver's in and out queues to the handler, then connects. The
 * test then sends deliveries from the SMSC and awaits the resulting submits and delivery responses
 * with expect. stop shuts the handler down before the transceiver that feeds it. The SMSC is
 * stopped in a finally block, so it stops even when a shutdown throws.
 */
package com.torvarix.sme.handler;

import static org.junit.Assert.assertEquals;

import com.torvarix.sme.smpp.SMPPTransceiver;
import com.torvarix.sme.smpp.SmscTestSupport;
import com.torvarix.sme.utils.config.properties.PropertiesConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.management.ManagementFactory;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The message handler joined as MessageHandler.main joins it, against the stand-in SMSC.
 */
public class HandlerProgramTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private SmscTestSupport smsc;
  private SMPPTransceiver transceiver;
  private MessageHandler handler;

  @After
  public void stop() throws Exception {
    try {
      if (handler != null)
        handler.shutdown();
      if (transceiver != null)
        transceiver.shutdown();
    } finally {
      smsc.smsc.stop();
    }
  }

  /**
   * Writes the content as UTF-8 to a file of that name directly under the temporary folder and
   * returns the file.
   */
  private File write(String name, String content) throws Exception {
    File file = new File(tmp.getRoot(), name);
    FileOutputStream os = new FileOutputStream(file);
    os.write(content.getBytes("UTF-8"));
    os.close();
    return file;
  }

  /**
   * The file is named after the strategy, so config("conf/services.xml", "threadPool") writes
   * threadPool.xml with threadsNumber fixed at 2, which mbeansReportAndNotify reads back as
   * maxThreadsNumber.
   */
  private File config(String servicesConfig, String strategy) throws Exception {
    return write(strategy + ".xml", "<config name=\"handler\"><param name=\"servicesConfig\">" + servicesConfig + "</param>"
        + "<param name=\"requestHandleStrategy\">" + strategy + "</param><param name=\"threadsNumber\">2</param></config>");
  }

  /**
   * Extra settings are passed as alternating keys and values, as mbeansReportAndNotify does, and
   * are merged into the SMPP properties that SmscTestSupport builds for the temporary folder.
   */
  private void transceiver(String... keyValues) throws Exception {
    transceiver = new SMPPTransceiver(new PropertiesConfig(smsc.smppProperties(tmp.getRoot(), keyValues)), "");
  }

  @Test
  public void threadPoolForwardsAndRelaysDownstreamStatus() throws Exception {
    // The SMSC answers submits to 2009 with status 11, which the second delivery below must see
    // relayed back as its DELIVER_SM_RESP status.
    smsc = new SmscTestSupport("2009=11");
    transceiver();
    // The handler is started before connect, so it is already consuming the in queue when the
    // first delivery arrives.
    handler = new MessageHandler(config("conf/services.xml", "threadPool").getPath(), transceiver.getInQueue(), transceiver.getOutQueue());
    handler.start();
    transceiver.connect();

    // The forward goes out as a submit from the original sender, and the delivery response only
    // follows it. This ordering lets the response carry the downstream result.
    smsc.smsc.deliver("79160000001", "5555", "FWD 79160000002 hello there");
    smsc.expect("SUBMIT_SM from=79160000001 to=79160000002 text=hello there");
    smsc.expect("DELIVER_SM_RESP status=0");

    // Lowercase fwd is matched as well, and the SMSC's status 11 for 2009 becomes the status of
    // the response to this delivery.
    smsc.smsc.deliver("79160000001", "5555", "fwd 2009 bad");
    smsc.expect("SUBMIT_SM from=79160000001 to=2009 text=bad");
    smsc.expect("DELIVER_SM_RESP status=11");

    // Text matching no request is answered with 0 first, and only then does the default service
    // reply to the sender from the short number with the usage hint.
    smsc.smsc.deliver("79160000001", "5555", "what?");
    smsc.expect("DELIVER_SM_RESP status=0");
    smsc.expect("SUBMIT_SM from=5555 to=79160000001 text=Send: fwd <number> <text>");
  }

  @Test
  public void greedyConsumerAnswers101WhenNoServiceTakesRequest() throws Exception {
    smsc = new SmscTestSupport();
    // Only fwd requests are mapped, to ForwarderService with forwardTo taken from the first regex
    // group, and the default service is named none.
    File services = write("services.xml", "<config><service><service-name>forwarder</service-name>"
        + "<service-class>com.torvarix.sme.handler.services.ForwarderService</service-class></service>"
        + "<request><request-name>forward</request-name><message-pattern>fwd (\\d+) (.*)</message-pattern>"
        + "<request-param><param-name>forwardTo</param-name><param-value>{1}</param-value></request-param></request>"
        + "<request-mapping><request-name>forward</request-name><service-name>forwarder</service-name></request-mapping>"
        + "<default-service><service-name>none</service-name></default-service></config>");
    transceiver();
    handler = new MessageHandler(config(services.getPath(), "greedyConsumer").getPath(), transceiver.getInQueue(), transceiver.getOutQueue());
    handler.start();
    transceiver.connect();

    smsc.smsc.deliver("79160000001", "5555", "fwd 79160000002 hi");
    // Under greedyConsumer the whole received text, fwd prefix included, is forwarded.
    smsc.expect("SUBMIT_SM from=79160000001 to=79160000002 text=fwd 79160000002 hi");
    smsc.expect("DELIVER_SM_RESP status=0");

    // No service takes "other", so the delivery is answered with status 101 and nothing is
    // submitted.
    smsc.smsc.deliver("79160000001", "5555", "other");
    smsc.expect("DELIVER_SM_RESP status=101");
  }

  @Test
  public void mbeansReportAndNotify() throws Exception {
    smsc = new SmscTestSupport();
    // An in queue of capacity 1, and safe mode on the main connector, under which deliveries are
    // answered on arrival rather than after handling.
    transceiver("messagelistener.inqueue.size", "1", "smpp.connector.main.safeMode", "true");
    handler = new MessageHandler(config("conf/services.xml", "threadPool").getPath(), transceiver.getInQueue(), transceiver.getOutQueue());
    MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    ObjectName handlerName = new ObjectName("test:type=MessageHandler");
    ObjectName inName = new ObjectName("test:type=InQueueMonitor");
    ObjectName outName = new ObjectName("test:type=OutQueueMonitor");
    // The three beans are registered on the platform MBean server under test names, so the
    // attribute reads below go through JMX rather than direct calls.
    server.registerMBean(handler.getHandlerMBean(), handlerName);
    server.registerMBean(transceiver.getInQueueMonitor(), inName);
    server.registerMBean(transceiver.getOutQueueMonitor(), outName);
    final LinkedBlockingQueue<String> notifications = new LinkedBlockingQueue<String>();
    // Collects only the notification types, so the overflow can be awaited with a timeout.
    server.addNotificationListener(inName, new NotificationListener() {
      public void handleNotification(Notification notification, Object handback) {
        notifications.add(notification.getType());
      }
    }, null, null);
    transceiver.connect();

    // The strategy is reported by its display name, and maxThreadsNumber starts at the configured
    // 2 and accepts a new value through setAttribute.
    assertEquals("Thread Pool", server.getAttribute(handlerName, "requestHandleStrategy"));
    assertEquals(2, server.getAttribute(handlerName, "maxThreadsNumber"));
    server.setAttribute(handlerName, new Attribute("maxThreadsNumber", 5));
    assertEquals(5, server.getAttribute(handlerName, "maxThreadsNumber"));
    // Nothing has been submitted yet, so the out queue monitor reports 0.
    assertEquals(0, server.getAttribute(outName, "size"));

    // the handler is not started: the first message fills the queue, the second overflows it
    // (in safe mode both are answered at once)
    smsc.smsc.deliver("79160000001", "5555", "first");
    smsc.smsc.deliver("79160000001", "5555", "second");
    smsc.expect("DELIVER_SM_RESP status=0");
    smsc.expect("DELIVER_SM_RESP status=0");
    // The second delivery finds the capacity-1 queue full: the monitor raises InQueueOverflow,
    // size stays at 1, and one overflow is counted.
    assertEquals("InQueueOverflow", notifications.poll(5, TimeUnit.SECONDS));
    assertEquals(1, server.getAttribute(inName, "size"));
    assertEquals(1, server.getAttribute(inName, "overflows"));
  }
}
