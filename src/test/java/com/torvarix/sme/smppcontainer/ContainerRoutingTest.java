/*
 * Writes a services XML file and has ContainerEngine read it and route IncomingObjects from an
 * IncomingQueue. Each RecordingService adds "service:request:word:kind" to the static served
 * queue. route offers one message and returns the next entry in served, which is either a
 * service's line or "respond <status>" from the object itself. That lets each assertion tell which
 * service, if any, got the message.
 */
package com.torvarix.sme.smppcontainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvarix.sme.smppcontainer.services.BasicService;
import com.torvarix.sme.utils.smpp.IncomingObject;
import com.torvarix.sme.utils.smpp.IncomingQueue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.aurorisoft.smpp.Message;

/**
 * The container's services file read by XmlConfigReader and routed by ContainerEngine.
 */
public class ContainerRoutingTest {

  /**
   * Static because the engine builds the services from class names, so the test cannot hand them a
   * queue; each entry is consumed by route.
   */
  static final LinkedBlockingQueue<String> served = new LinkedBlockingQueue<String>();

  /**
   * Named in the XML by getName, which for a nested class includes '$'.
   */
  public static class RecordingService extends BasicService {
    private String name;

    protected void init(Properties initParams) throws SMPPServiceException {
      super.init(initParams);
      // The init parameter tells the three instances apart.
      name = initParams.getProperty("name");
    }

    public void serve(SMPPRequest request) {
      // Missing values print as "null", and the default service sees a null request name.
      served.add(name + ":" + request.getName() + ":" + request.getParameter("word") + ":" + request.getParameter("kind"));
    }
  }

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * The given name is used both as the service-name and as its "name" parameter.
   */
  private static String service(String name) {
    return "<service><service-name>" + name + "</service-name><service-class>" + RecordingService.class.getName() + "</service-class>"
        + "<init-param><param-name>name</param-name><param-value>" + name + "</param-value></init-param></service>";
  }

  @Test
  public void messagesReachMappedServices() throws Exception {
    // greeting captures the word after "hello " into {1}, sets kind to const, and applies only to
    // connector main; receipt matches receipts to 555; lost maps to service "missing", which is
    // never defined.
    String xml = "<config>" + service("hello") + service("receipts") + service("def")
        + "<request><request-name>greeting</request-name><message-pattern>hello (\\w+)</message-pattern><connector-name>main</connector-name>"
        + "<request-param><param-name>word</param-name><param-value>{1}</param-value></request-param>"
        + "<request-param><param-name>kind</param-name><param-value>const</param-value></request-param></request>"
        + "<request><request-name>receipt</request-name><receipt>true</receipt><destination-address>555</destination-address></request>"
        + "<request-mapping><request-name>greeting</request-name><service-name>hello</service-name></request-mapping>"
        + "<request-mapping><request-name>receipt</request-name><service-name>receipts</service-name></request-mapping>"
        + "<request><request-name>lost</request-name><message-pattern>lost</message-pattern></request>"
        + "<request-mapping><request-name>lost</request-name><service-name>missing</service-name></request-mapping>"
        + "<default-service><service-name>def</service-name></default-service></config>";
    File file = tmp.newFile("services.xml");
    FileOutputStream os = new FileOutputStream(file);
    os.write(xml.getBytes("UTF-8"));
    os.close();

    IncomingQueue inQueue = new IncomingQueue(10);
    ContainerEngine engine = new ContainerEngine(inQueue, null);
    engine.init(file.getPath(), 2);
    engine.start();
    try {
      // "hello World" on main matches greeting, and group 1 is "World".
      assertEquals("hello:greeting:World:const", route(inQueue, "hello World", "main", false));
      // This message matches no request and goes to def.
      assertEquals("def:null:null:null", route(inQueue, "Hello World", "other", false));
      // A receipt to 555 matches the receipt request, which has no parameters.
      assertEquals("receipts:receipt:null:null", route(inQueue, "delivered", "main", true));
      assertEquals("def:null:null:null", route(inQueue, "anything", "main", false));
      // The mapped service doesn't exist, so the engine responds 101 and calls no service.
      assertEquals("respond 101", route(inQueue, "lost", "main", false));
    } finally {
      // join waits until the engine thread ends, so no late entry can reach served after the
      // check.
      engine.stop();
      engine.join();
    }
    // Each message went to exactly one place.
    assertTrue(served.isEmpty());
  }

  private static String route(IncomingQueue inQueue, String text, String connection, boolean receipt) throws Exception {
    final Message message = new Message();
    message.setSourceAddress("100");
    message.setDestinationAddress("555");
    message.setConnectionName(connection);
    message.setReceipt(receipt);
    message.setMessageString(text);
    // isResponded is always false, and respond only records its status in served.
    inQueue.offer(new IncomingObject() {
      public Message getMessage() {
        return message;
      }

      public boolean isResponded() {
        return false;
      }

      public void respond(int status) {
        served.add("respond " + status);
      }
    });
    // Returns null after 5 seconds with nothing served, which fails the equality check.
    return served.poll(5, TimeUnit.SECONDS);
  }
}
