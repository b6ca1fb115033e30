/*
 * Drives an SMPPTransceiver through a RecordingMultiplexor: handleMessage passes each built
 * Message to the listener configured for connection "main", and every response PDU is recorded.
 * Four filtered messages are answered 0 and never reach the in queue. A plain message and a
 * two-segment SAR message arrive in the in queue, and respond answers their PDUs. Unknown
 * connections get 101, and segments that complete while the one-slot queue is full get 20.
 */
package com.torvarix.sme.smpp.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.torvarix.sme.smpp.IncomingObject;
import com.torvarix.sme.smpp.SMPPTransceiver;

import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import ru.aurorisoft.smpp.Message;
import ru.aurorisoft.smpp.PDU;

/**
 * The newer MessageListener's filtering and SAR assembly, fed through a TestMultiplexor.
 */
public class ListenerTest {

  static class RecordingMultiplexor extends TestMultiplexor {
    /**
     * A blocking queue, because responses may come from another thread; nextResponse waits up to 5
     * seconds.
     */
    final LinkedBlockingQueue<PDU> responses = new LinkedBlockingQueue<PDU>();

    public void sendResponse(PDU response) {
      responses.add(response);
    }

    /**
     * Empty, so nothing goes out; only the inbound path is checked.
     */
    protected void _sendMessage(Message message) {
    }

    void deliver(int sequenceNumber, String from, String text) {
      deliver(sequenceNumber, from, text, false, 0);
    }

    /**
     * Any segment above 0 becomes part of reference 7 with 2 segments, so segments 1 and 2 from
     * two calls form one message.
     */
    void deliver(int sequenceNumber, String from, String text, boolean receipt, int segment) {
      Message m = new Message();
      m.setSequenceNumber(sequenceNumber);
      m.setConnectionName("main");
      m.setSourceAddress(from);
      m.setDestinationAddress("555");
      m.setMessageString(text);
      m.setReceipt(receipt);
      if (segment > 0) {
        m.setSarMsgRefNum((short) 7);
        m.setSarTotalSegments((short) 2);
        m.setSarSegmentSeqnum((short) segment);
      }
      handleMessage(m);
    }

    String nextResponse() throws InterruptedException {
      PDU r = responses.poll(5, TimeUnit.SECONDS);
      // Formatted as "sequence:status", for example "6:3", or null if nothing arrives within 5
      // seconds.
      return r == null ? null : r.getSequenceNumber() + ":" + r.getStatus();
    }
  }

  private SMPPTransceiver transceiver;

  @After
  public void stop() throws Exception {
    if (transceiver != null)
      transceiver.shutdown();
  }

  @Test
  public void filtersMessagesAndAssemblesSegments() throws Exception {
    Properties p = new Properties();
    p.setProperty("smpp.connector.main", "ru.aurorisoft.smpp.ConnectorImpl");
    // Settings are keyed by the connection name, so a message on any other connection has none.
    p.setProperty("smpp.connector.main.skipReceipts", "true");
    p.setProperty("smpp.connector.main.ignoredAddresses", "666,667");
    p.setProperty("smpp.connector.main.sarEnabled", "true");
    // A capacity of 1 lets a single unanswered message fill the queue at the end.
    p.setProperty("messagelistener.inqueue.size", "1");
    p.setProperty("messagesender.max.retries", "1");
    p.setProperty("messagesender.retry.period", "1000");
    RecordingMultiplexor mux = new RecordingMultiplexor();
    transceiver = new SMPPTransceiver(mux, p, "");
    transceiver.connect();

    mux.deliver(1, "667", "ignored");
    mux.deliver(2, "100", "receipt", true, 0);
    mux.deliver(3, "7+", "no number");
    Message binary = new Message();
    binary.setSequenceNumber(4);
    binary.setConnectionName("main");
    binary.setSourceAddress("100");
    binary.setMessage(new byte[] {1, 2}, 4);
    mux.handleMessage(binary);
    // The four filtered messages are answered 0 in delivery order, before anything reaches the
    // queue.
    for (int i = 1; i <= 4; i++)
      assertEquals(i + ":0", mux.nextResponse());

    mux.deliver(5, "100", "hello");
    // Getting "hello" first shows that none of the four filtered messages was queued.
    IncomingObject single = transceiver.getInQueue().poll(5000);
    assertEquals("hello", single.getMessage().getMessageString());
    single.respond(0);
    assertEquals("5:0", mux.nextResponse());

    // Segment 2 is sent first, so "ab" shows assembly follows segment number, not arrival order.
    mux.deliver(7, "100", "b", false, 2);
    mux.deliver(6, "100", "a", false, 1);
    IncomingObject assembled = transceiver.getInQueue().poll(5000);
    assertEquals("ab", assembled.getMessage().getMessageString());
    // A single respond answers each segment's own PDU with the same status, giving 6:3 and 7:3.
    assembled.respond(3);
    assertEquals("6:3", mux.nextResponse());
    assertEquals("7:3", mux.nextResponse());
    // The segments were not also queued one by one.
    assertNull(transceiver.getInQueue().poll(100));

    // a connection with no settings
    Message unknown = new Message();
    unknown.setSequenceNumber(8);
    unknown.setConnectionName("other");
    unknown.setSourceAddress("100");
    mux.handleMessage(unknown);
    assertEquals("8:101", mux.nextResponse());

    // the queue is full when a SAR message completes: each segment is answered 20
    mux.deliver(9, "100", "fills the queue");
    mux.deliver(10, "100", "a", false, 1);
    mux.deliver(11, "100", "b", false, 2);
    assertEquals("10:20", mux.nextResponse());
    assertEquals("11:20", mux.nextResponse());
  }
}
