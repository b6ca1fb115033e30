/*
 * Exercises SMPPConnector, MessageSender and ConnectorsMapping over TCP against the SMSC from
 * SmscTestSupport. That SMSC rejects destinations given at construction with a fixed status and
 * records each PDU for expect and count. Transceivers made by transceiver are collected so stop
 * can shut them all down. stop then disconnects the lone connector, and stops the SMSC in a
 * finally block even when a shutdown throws. RecordingObject turns the sender's callbacks into a
 * queue, so a test can wait for each outcome in order with a timeout.
 */
package com.torvarix.sme.smpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.aurorisoft.smpp.DataResponse;
import ru.aurorisoft.smpp.Message;
import ru.aurorisoft.smpp.Multiplexor;
import ru.aurorisoft.smpp.PDU;
import ru.aurorisoft.smpp.SMPPException;
import ru.aurorisoft.smpp.SubmitResponse;

/**
 * SMPPConnector, MessageSender and ConnectorsMapping against the stand-in SMSC.
 */
public class SmppOverTcpTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private SmscTestSupport smsc;
  private SMPPConnector connector;
  private final List<SMPPTransceiver> transceivers = new ArrayList<SMPPTransceiver>();

  @After
  public void stop() throws Exception {
    try {
      if (connector != null)
        connector.disconnect();
      for (SMPPTransceiver transceiver : transceivers)
        transceiver.shutdown();
    } finally {
      if (smsc != null)
        smsc.smsc.stop();
    }
  }

  @Test
  public void connectorExchangesMessagesWithSmsc() throws Exception {
    // The SMSC answers with status 11 to destinations starting with 555, which is why 5550001 is
    // refused below.
    smsc = new SmscTestSupport("555=11");
    connector = new SMPPConnector("main");
    connector.connect(smsc.connectorConfig());
    smsc.expect("BIND system_id=test");

    // submit_sm and data_sm wait up to five seconds for the SMSC's response.
    SubmitResponse submitted = connector.submit_sm("100", "200", "hi", 5000);
    assertEquals(0, submitted.getStatus());
    assertNotNull(submitted.getMessageId());
    smsc.expect("SUBMIT_SM from=100 to=200 text=hi");

    DataResponse data = connector.data_sm("100", "201", "привет", 5000);
    assertEquals(0, data.getStatus());
    smsc.expect("DATA_SM from=100 to=201 text=привет");

    assertEquals(11, connector.submit_sm("100", "5550001", "rejected", 5000).getStatus());

    Message m = new Message();
    m.setSourceAddress("100");
    m.setDestinationAddress("202");
    m.setMessageString("no wait");
    // send returns without waiting for a response, so the submit is confirmed only through expect.
    assertTrue(connector.send(m));
    smsc.expect("SUBMIT_SM from=100 to=202 text=no wait");

    smsc.smsc.deliver("300", "100", "ping");
    // receive waits up to five seconds; the connector answers the deliver with status 0.
    Message received = connector.receive(5000);
    assertEquals("ping", received.getMessageString());
    assertEquals("300", received.getSourceAddress());
    smsc.expect("DELIVER_SM_RESP status=0");
  }

  /**
   * Queues one line per response, with its status and status class, and "gave up" when the sender
   * stops retrying.
   */
  private static class RecordingObject extends OutgoingObject {
    final LinkedBlockingQueue<String> outcome = new LinkedBlockingQueue<String>();

    RecordingObject(String to) {
      Message m = new Message();
      m.setDestinationAddress(to);
      m.setMessageString("x");
      setMessage(m);
    }

    protected void handleResponse(PDU r) {
      outcome.add("status " + r.getStatus() + " class " + r.getStatusClass());
    }

    protected void handleSendError() {
      outcome.add("gave up");
    }
  }

  /**
   * Each connector points at the SMSC's port, treats 20 and 69 as temporary, and takes the masks
   * ???, which match three-character destinations such as 777 or 555. One retry, 200 ms apart.
   */
  private SMPPTransceiver transceiver(String... connectors) throws Exception {
    Properties p = new Properties();
    for (String c : connectors) {
      p.setProperty("smpp.connector." + c, "ru.aurorisoft.smpp.ConnectorImpl");
      p.setProperty("smpp.connector." + c + ".host", "localhost");
      p.setProperty("smpp.connector." + c + ".port", String.valueOf(smsc.port));
      p.setProperty("smpp.connector." + c + ".tempErrorCodes", "20,69");
      p.setProperty("smpp.connector." + c + ".masks", "???");
    }
    p.setProperty("messagesender.max.retries", "1");
    p.setProperty("messagesender.retry.period", "200");
    SMPPTransceiver transceiver = new SMPPTransceiver(p, "");
    transceivers.add(transceiver);
    transceiver.connect();
    return transceiver;
  }

  @Test
  public void senderRetriesTemporaryStatusThenGivesUp() throws Exception {
    // 777 is answered with 69, a temporary code. The first attempt and the single retry are each
    // recorded with class 1, and then the sender gives up.
    smsc = new SmscTestSupport("777=69");
    SMPPTransceiver transceiver = transceiver("main");
    RecordingObject obj = new RecordingObject("777");
    transceiver.getOutQueue().offer(obj);
    assertEquals("status 69 class 1", obj.outcome.poll(10, TimeUnit.SECONDS));
    assertEquals("status 69 class 1", obj.outcome.poll(10, TimeUnit.SECONDS));
    assertEquals("gave up", obj.outcome.poll(10, TimeUnit.SECONDS));
    smsc.expect("SUBMIT_SM from=null to=777 text=x");
    smsc.expect("SUBMIT_SM from=null to=777 text=x");
    // Waits past the retry period to check that no third submit arrives.
    Thread.sleep(300);
    assertEquals(0, smsc.count("SUBMIT_SM"));
  }

  @Test
  public void senderGivesUpOnMessageThatFindsTheQueueFull() throws Exception {
    // A one-element holder lets the anonymous multiplexor reach the queue created only after it.
    final OutgoingQueue[] queue = new OutgoingQueue[1];
    // Assigning a sequence number also offers another message into the queue, taking its only
    // place while obj is out for sending.
    Multiplexor mux = new Multiplexor() {
      public void assingSequenceNumber(Message message, String connectorName) throws SMPPException {
        message.setSequenceNumber(1);
        // another message takes the only place while this one is out of the queue
        try {
          queue[0].offer(new RecordingObject("2"));
        } catch (ShutdownedException e) {
          throw new SMPPException(e);
        }
      }
    };
    Properties p = new Properties();
    p.setProperty("smpp.connector.main", "ru.aurorisoft.smpp.ConnectorImpl");
    p.setProperty("messagesender.max.retries", "1");
    p.setProperty("messagesender.retry.period", "1000");
    // An out queue of capacity 1, so the extra message fills it.
    p.setProperty("messagesender.outqueue.size", "1");
    mux.init(p, "");
    MessageSender sender = new MessageSender(mux);
    sender.init(p, "");
    queue[0] = sender.getOutQueue();
    RecordingObject obj = new RecordingObject("1");
    obj.getMessage().setConnectionName("main");
    queue[0].offer(obj);
    sender.start();
    try {
      // obj cannot go back into the full queue, so the sender gives up on it.
      assertEquals("gave up", obj.outcome.poll(5, TimeUnit.SECONDS));
    } finally {
      sender.shutdown();
    }
  }

  @Test
  public void outgoingQueueKeysBySequenceNumberAndConnection() throws Exception {
    OutgoingQueue queue = new OutgoingQueue(10);
    RecordingObject low = new RecordingObject("1");
    low.getMessage().setSequenceNumber(5);
    RecordingObject high = new RecordingObject("2");
    // 1073741829 is 2^30 + 5, so both numbers share their low 30 bits, yet each must still be
    // found under its own sequence number.
    high.getMessage().setSequenceNumber(1073741829);
    queue.offer(low);
    queue.offer(high);
    assertSame(low, queue.remove(0, 5));
    assertSame(high, queue.remove(0, 1073741829));
  }

  @Test
  public void mappingFallsBackOnPermanentStatus() throws Exception {
    smsc = new SmscTestSupport("555=11");
    SMPPTransceiver transceiver = transceiver("a", "b");
    File file = ConnectorsMappingTest.write(tmp.newFile("mapping.xml"),
        ConnectorsMappingTest.connector("c1", "a", "1111", "c2") + ConnectorsMappingTest.connector("c2", "b", "2222", null)
        + "<connector-default><connector-name>c1</connector-name></connector-default>");
    // c1 sends through a with source 1111, and falls back to c2, which sends through b with source
    // 2222.
    ConnectorsMapping mapping = new ConnectorsMapping(file, transceiver);

    RecordingObject obj = new RecordingObject("555");
    transceiver.getOutQueue().offer(mapping.createOutgoingObject(obj));
    // 11 is not among the temporary codes 20 and 69. The failure on c1 is not reported but resent
    // through c2, and only c2's result, class 2, reaches the object.
    assertEquals("status 11 class 2", obj.outcome.poll(10, TimeUnit.SECONDS));
    smsc.expect("SUBMIT_SM from=1111 to=555 text=x");
    smsc.expect("SUBMIT_SM from=2222 to=555 text=x");
    // After the fallback the message keeps c2's connection name b.
    assertEquals("b", obj.getMessage().getConnectionName());
  }
}
