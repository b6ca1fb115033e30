/*
 * Tests the path from services.xml through ServicesConfigReader and RequestToServiceMap to
 * HandleMessageTask and ThreadPoolHandler without a network. incoming builds IncomingObject
 * instances whose respond appends the status to responses. RecordingService appends to the static
 * served list, so a test can check which service took which request and with what parameters.
 * served is shared across all instances and tests, so a test that checks it clears it first.
 * readMap writes one file that covers regex groups, a source-address filter, wildcard and
 * comma-separated mappings, service chains and the default service.
 */
package com.torvarix.sme.handler.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvarix.sme.handler.RequestToServiceMap;
import com.torvarix.sme.handler.SMPPRequest;
import com.torvarix.sme.handler.SMPPService;
import com.torvarix.sme.handler.config.ConfigException;
import com.torvarix.sme.handler.config.ServicesConfigReader;
import com.torvarix.sme.smpp.IncomingObject;
import com.torvarix.sme.smpp.IncomingQueue;
import com.torvarix.sme.smpp.MessageSender;
import com.torvarix.sme.smpp.OutgoingObject;
import com.torvarix.sme.smpp.OutgoingQueue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.aurorisoft.smpp.Message;
import ru.aurorisoft.smpp.PDU;
import ru.aurorisoft.smpp.SubmitResponse;

/**
 * services.xml read by ServicesConfigReader, routed by RequestToServiceMap, served by
 * HandleMessageTask.
 */
public class RoutingTest {

  /** What the services served: "service:request:params". */
  static final List<String> served = new LinkedList<String>();

  /**
   * Records "name:request:params" and returns the accept init parameter, so a service configured
   * with accept false passes the request on to the next service of a chain.
   */
  public static class RecordingService implements SMPPService {
    private Properties initParams;

    public void init(OutgoingQueue outgoingQueue, Properties initParams) {
      this.initParams = initParams;
    }

    public boolean serve(SMPPRequest req) {
      // Copying the parameters into a TreeMap sorts them by name, making the recorded string
      // stable, for example {id=42-gold-42, kind=paid}.
      served.add(initParams.getProperty("name") + ":" + req.getName() + ":" + new TreeMap<Object, Object>(req.parameters()));
      return Boolean.valueOf(initParams.getProperty("accept"));
    }
  }

  /**
   * Keeps each thread that runs it busy until release is counted down. The latch is static and
   * stays open once released, so later uses of this service return at once.
   */
  public static class BlockingService implements SMPPService {
    static final CountDownLatch release = new CountDownLatch(1);

    public void init(OutgoingQueue outgoingQueue, Properties initParams) {
    }

    /**
     * An interrupt only ends the wait early, and the request still counts as taken.
     */
    public boolean serve(SMPPRequest req) {
      try {
        release.await();
      } catch (InterruptedException e) {
      }
      return true;
    }
  }

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Builds a service element that uses RecordingService, passing the service name and the accept
   * flag as init parameters.
   */
  private static String service(String name, boolean accept) {
    return "<service><service-name>" + name + "</service-name><service-class>" + RecordingService.class.getName() + "</service-class>"
        + "<init-param><param-name>name</param-name><param-value>" + name + "</param-value></init-param>"
        + "<init-param><param-name>accept</param-name><param-value>" + accept + "</param-value></init-param></service>";
  }

  private RequestToServiceMap readMap(String defaultService) throws Exception {
    // "sub*, help" maps any request name starting with sub to the sub service. helpme is
    // restricted to source address 100. chain tries reject and then help, and refused has only the
    // rejecting service. block is declared but only used when readMap("block") makes it the
    // default.
    String xml = "<config>" + service("sub", true) + service("help", true) + service("reject", false) + service("def", true)
        + "<request><request-name>subscribe</request-name><message-pattern>sub (\\d+) (\\w+)</message-pattern>"
        + "<request-param><param-name>id</param-name><param-value>{1}-{2}-{1}</param-value></request-param>"
        + "<request-param><param-name>kind</param-name><param-value>paid</param-value></request-param></request>"
        + "<request><request-name>helpme</request-name><message-pattern>help</message-pattern><source-address>100</source-address></request>"
        + "<request><request-name>chain</request-name><message-pattern>chain</message-pattern></request>"
        + "<request><request-name>refused</request-name><message-pattern>no</message-pattern></request>"
        + "<request-mapping><request-name>sub*, help</request-name><service-name>sub</service-name></request-mapping>"
        + "<request-mapping><request-name>helpme</request-name><service-name>help</service-name></request-mapping>"
        + "<request-mapping><request-name>chain</request-name><service-chain>reject, help</service-chain></request-mapping>"
        + "<request-mapping><request-name>refused</request-name><service-chain>reject</service-chain></request-mapping>"
        + "<service><service-name>block</service-name><service-class>" + BlockingService.class.getName() + "</service-class></service>"
        + "<default-service><service-name>" + defaultService + "</service-name></default-service></config>";
    File file = tmp.newFile("services.xml");
    FileOutputStream os = new FileOutputStream(file);
    os.write(xml.getBytes("UTF-8"));
    os.close();
    // No out queue is given, because the recording services never send anything.
    return new RequestToServiceMap(ServicesConfigReader.readConfig(file.getPath()), null);
  }

  /** Statuses the task answered with. */
  private final List<Integer> responses = Collections.synchronizedList(new LinkedList<Integer>());

  /**
   * Runs the task synchronously on the calling thread, so served is complete when handle returns.
   */
  private void handle(RequestToServiceMap map, String from, String text) {
    new HandleMessageTask(map, incoming(from, text)).run();
  }

  /**
   * Each object reports itself as not yet responded and appends every status passed to respond,
   * letting a test see which messages were answered and with what.
   */
  private IncomingObject incoming(String from, String text) {
    final Message message = new Message();
    message.setSourceAddress(from);
    message.setDestinationAddress("555");
    message.setConnectionName("main");
    message.setMessageString(text);
    return new IncomingObject() {
      public Message getMessage() {
        return message;
      }

      public boolean isResponded() {
        return false;
      }

      public void respond(int status) {
        responses.add(status);
      }
    };
  }

  @Test
  public void requestsReachMappedServices() throws Exception {
    served.clear();
    RequestToServiceMap map = readMap("def");

    // "SUB 42 gold" matches subscribe with groups 42 and gold, so id becomes 42-gold-42. "help"
    // from 100 reaches helpme, but from 200 the source filter fails and the default request goes
    // to def. chain is refused by reject and taken by help. "no" is refused by its only service.
    handle(map, "200", "SUB 42 gold");
    handle(map, "100", "help");
    handle(map, "200", "help");
    handle(map, "200", "chain");
    handle(map, "200", "no");

    assertEquals("sub:subscribe:{id=42-gold-42, kind=paid}", served.get(0));
    assertEquals("help:helpme:{}", served.get(1));
    assertEquals("def:Default request:{}", served.get(2));
    assertEquals("reject:chain:{}", served.get(3));
    assertEquals("help:chain:{}", served.get(4));
    assertEquals("reject:refused:{}", served.get(5));
    assertEquals(6, served.size());
    // Only the refused message is answered here, with 101; the taken ones get no respond call from
    // the task.
    assertEquals("[101]", responses.toString());
  }

  @Test
  public void threadPoolUsesAllThreadsThenAnswers20() throws Exception {
    // The in queue holds up to 1000 messages, far more than the 503 offered.
    IncomingQueue inQueue = new IncomingQueue(1000);
    // Two threads and block as the default service, so every message occupies a thread until
    // release.
    ThreadPoolHandler handler = new ThreadPoolHandler(2, inQueue, readMap("block"));
    handler.start();
    try {
      // two messages take both threads
      inQueue.offer(incoming("200", "anything"));
      inQueue.offer(incoming("200", "anything"));
      // Polls for up to five seconds until both threads are inside BlockingService.
      for (int i = 0; i < 100 && handler.getActiveCount() < 2; i++)
        Thread.sleep(50);
      assertEquals(2, handler.getActiveCount());
      // both threads busy, 500 tasks queued: the next one is refused
      for (int i = 0; i < 501; i++)
        inQueue.offer(incoming("200", "anything"));
      for (int i = 0; i < 100 && responses.isEmpty(); i++)
        Thread.sleep(50);
      // The extra pause lets any further refusals arrive, so the assertion also shows that only
      // one message was refused.
      Thread.sleep(100);
      assertEquals("[20]", responses.toString());
    } finally {
      // Releasing the latch in finally lets the blocked threads finish, so shutdown can complete
      // even after a failed assertion.
      BlockingService.release.countDown();
      handler.shutdown();
    }
  }

  @Test
  public void forwardIsNotTakenByResponseToSentMessageOfSameNumber() throws Exception {
    // One retry, a minute apart, so nothing is resent during the test.
    Properties props = new Properties();
    props.setProperty("messagesender.max.retries", "1");
    props.setProperty("messagesender.retry.period", "60000");
    // No multiplexor is given: the sender is never started and is used only for its out queue and
    // to dispatch a response.
    MessageSender sender = new MessageSender(null);
    sender.init(props, "");
    OutgoingQueue outQueue = sender.getOutQueue();
    final List<Integer> sentStatus = new LinkedList<Integer>();
    Message sent = new Message();
    sent.setSequenceNumber(7);
    outQueue.offer(new OutgoingObject(sent) {
      protected void handleResponse(PDU r) {
        sentStatus.add(r.getStatus());
      }
    }, System.currentTimeMillis() + 60000);
    IncomingObject in = incoming("200", "fwd 79160000002 hi");
    // The incoming forward carries the same sequence number 7 as the message already waiting in
    // the out queue.
    in.getMessage().setSequenceNumber(7);
    new HandleMessageTask(new RequestToServiceMap(ServicesConfigReader.readConfig("conf/services.xml"), outQueue), in).run();

    // The response with sequence 7 reaches the earlier sent message, recording status 0. The
    // incoming message stays unanswered, and the forward's own submit remains queued.
    sender.handleResponse(new SubmitResponse(0x80000004, 7, 0, "1"));
    assertEquals("[0]", sentStatus.toString());
    assertEquals("[]", responses.toString());
    assertTrue(!outQueue.isEmpty());
  }

  /**
   * A request-mapping naming neither a service nor a service chain makes readConfig throw
   * ConfigException.
   */
  @Test(expected = ConfigException.class)
  public void mappingWithoutServiceIsRejected() throws Exception {
    File file = tmp.newFile("bad.xml");
    FileOutputStream os = new FileOutputStream(file);
    os.write("<config><request-mapping><request-name>a</request-name></request-mapping><default-service><service-name>x</service-name></default-service></config>".getBytes("UTF-8"));
    os.close();
    ServicesConfigReader.readConfig(file.getPath());
  }
}
