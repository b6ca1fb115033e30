/*
 * Tests the older MessageListener and MessageSender from com.torvarix.sme.utils.smpp, configured
 * through PropertiesConfig. RecordingMultiplexor sends nothing out and records responses as
 * "sequence:status" in a plain list, which the assertions read right after delivering, with no
 * waiting. The listener test covers answers before start, filtering, a repeated sequence number,
 * SAR assembly and a full queue. The sender test shows that stop and join still carry a queued,
 * unroutable message to its give-up handler.
 */
package com.torvarix.sme.test.smpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.torvarix.sme.utils.config.properties.PropertiesConfig;
import com.torvarix.sme.utils.smpp.IncomingObject;
import com.torvarix.sme.utils.smpp.MessageListener;
import com.torvarix.sme.utils.smpp.MessageSender;
import com.torvarix.sme.utils.smpp.OutgoingObject;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import ru.aurorisoft.smpp.Message;
import ru.aurorisoft.smpp.PDU;

/**
 * The older MessageListener's filtering and SAR assembly, and MessageSender, on a TestMultiplexor.
 */
public class OldListenerTest {

  static class RecordingMultiplexor extends TestMultiplexor {
    /**
     * A plain list, read straight after each delivery.
     */
    final List<String> responses = new LinkedList<String>();

    public void sendResponse(PDU response) {
      responses.add(response.getSequenceNumber() + ":" + response.getStatus());
    }

    public void sendMessage(Message message) {
    }

    public void connect() {
    }

    public void shutdown() {
    }

    /**
     * Any segment above 0 belongs to reference 7 with 2 segments.
     */
    void deliver(int sequenceNumber, String from, String text, int segment) {
      Message m = new Message();
      m.setSequenceNumber(sequenceNumber);
      m.setConnectionName("main");
      m.setSourceAddress(from);
      m.setDestinationAddress("555");
      m.setMessageString(text);
      if (segment > 0) {
        m.setSarMsgRefNum((short) 7);
        m.setSarTotalSegments((short) 2);
        m.setSarSegmentSeqnum((short) segment);
      }
      handleMessage(m);
    }
  }

  @Test
  public void filtersMessagesAndAssemblesSegments() throws Exception {
    PropertiesConfig config = new PropertiesConfig();
    config.setString("smpp.connector.main", "ru.aurorisoft.smpp.ConnectorImpl");
    config.setBool("smpp.connector.main.skipReceipts", true);
    config.setBool("smpp.connector.main.skipEmptySrcAddr", true);
    config.setBool("smpp.connector.main.skipBinary", true);
    config.setBool("smpp.connector.main.safeMode", false);
    config.setString("smpp.connector.main.ignoredAddresses", "666");
    RecordingMultiplexor mux = new RecordingMultiplexor();
    MessageListener listener = new MessageListener(mux);
    listener.init(config, "");
    // Attached after init, so handleMessage reaches the configured listener.
    mux.setMessageListener(listener);

    // Before start the message is answered 101.
    mux.deliver(1, "100", "not started", 0);
    listener.start();
    mux.deliver(2, "666", "ignored", 0);
    // The empty source is dropped because of skipEmptySrcAddr and answered 0, like the ignored
    // address 666.
    mux.deliver(3, "", "empty", 0);
    Message unknown = new Message();
    unknown.setSequenceNumber(9);
    unknown.setConnectionName("other");
    unknown.setSourceAddress("100");
    mux.handleMessage(unknown);
    assertEquals("[1:101, 2:0, 3:0, 9:101]", mux.responses.toString());

    mux.deliver(4, "100", "hello", 0);
    // The repeated sequence number 4 is neither queued nor answered; the list later shows 4:0 only
    // once.
    mux.deliver(4, "100", "hello again", 0);
    IncomingObject single = listener.getInQueue().poll(1, TimeUnit.SECONDS);
    assertEquals("hello", single.getMessage().getMessageString());
    assertNull(listener.getInQueue().poll(10, TimeUnit.MILLISECONDS));
    // respond adds 4:0.
    single.respond(0);

    // Segment 2 (sequence 6) arrives before segment 1 (sequence 5).
    mux.deliver(6, "100", "b", 2);
    mux.deliver(5, "100", "a", 1);
    IncomingObject assembled = listener.getInQueue().poll(1, TimeUnit.SECONDS);
    assertEquals("ab", assembled.getMessage().getMessageString());
    // Both segment PDUs are answered, 5:0 before 6:0, in segment order rather than arrival order.
    assembled.respond(0);
    assertEquals("[1:101, 2:0, 3:0, 9:101, 4:0, 5:0, 6:0]", mux.responses.toString());

    // the queue is full when a SAR message completes: each segment is answered 20
    while (listener.getInQueue().remainingCapacity() > 0)
      listener.getInQueue().offer(single);
    // The loop above filled every slot with the same object, so the completed message finds no
    // room.
    mux.deliver(7, "100", "a", 1);
    mux.deliver(8, "100", "b", 2);
    assertEquals("[1:101, 2:0, 3:0, 9:101, 4:0, 5:0, 6:0, 7:20, 8:20]", mux.responses.toString());
  }

  @Test
  public void senderJoinWaitsForQueuedMessages() throws Exception {
    PropertiesConfig config = new PropertiesConfig();
    config.setInt("messagesender.max.retries", 1);
    config.setInt("messagesender.retry.period", 1000);
    // A new multiplexor with no connectors.
    MessageSender sender = new MessageSender(new RecordingMultiplexor());
    sender.init(config, "");
    final List<String> outcome = new LinkedList<String>();
    OutgoingObject obj = new OutgoingObject() {
      protected void handleSendError() {
        outcome.add("gave up");
      }
    };
    // the multiplexor has no connectors, so the message has no route
    obj.setMessage(new Message());
    obj.getMessage().setDestinationAddress("555");
    // Due 300 ms from now, so it is still waiting when stop is called.
    sender.getOutQueue().offer(obj, System.currentTimeMillis() + 300);
    sender.start();
    // Stopping right after start still lets the queued message run out its attempts.
    sender.stop();
    sender.join();
    // A single "gave up" shows handleSendError ran once before join returned.
    assertEquals("[gave up]", outcome.toString());
  }
}
