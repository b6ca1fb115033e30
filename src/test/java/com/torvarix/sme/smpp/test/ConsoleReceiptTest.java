/*
 * Replaces System.in and runs the ConsoleBasedMultiplexor classes from two packages. One test
 * sends a receipt-requesting message through an SMPPTransceiver built on the newer multiplexor. It
 * then matches the receipt taken from the in queue against the message id that the submit response
 * returned. The other checks that each console reader stops after a single end-of-input read. stop
 * puts the real System.in back.
 */
package com.torvarix.sme.smpp.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvarix.sme.smpp.IncomingObject;
import com.torvarix.sme.smpp.OutgoingObject;
import com.torvarix.sme.smpp.SMPPTransceiver;

import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import ru.aurorisoft.smpp.Message;
import ru.aurorisoft.smpp.PDU;
import ru.aurorisoft.smpp.SubmitResponse;

/**
 * The newer console multiplexor answers a message that asks for a receipt with a delivery receipt;
 * both console multiplexors stop at the end of standard input.
 */
public class ConsoleReceiptTest {

  /**
   * Captured when the test object is created, before any test replaces it.
   */
  private final InputStream systemIn = System.in;
  private SMPPTransceiver transceiver;

  @After
  public void stop() throws Exception {
    // The input is restored in finally, so it comes back even if shutdown throws.
    try {
      if (transceiver != null)
        transceiver.shutdown();
    } finally {
      System.setIn(systemIn);
    }
  }

  @Test
  public void deliversReceiptForSentMessage() throws Exception {
    // the console thread waits on standard input; nothing is typed here
    System.setIn(new InputStream() {
      // Blocks forever because nothing notifies it, and an interrupt just resumes the wait, so the
      // console thread gets neither input nor end of stream.
      public synchronized int read() {
        for (;;)
          try {
            wait();
          } catch (InterruptedException e) {
          }
      }
    });
    ConsoleBasedMultiplexor mux = new ConsoleBasedMultiplexor("100", "555", "main", false);
    mux.setReceiptTimeout(100);
    Properties p = new Properties();
    // Names the "main" connection that the message below selects with setConnectionName.
    p.setProperty("smpp.connector.main", "ru.aurorisoft.smpp.ConnectorImpl");
    p.setProperty("messagesender.max.retries", "1");
    p.setProperty("messagesender.retry.period", "1000");
    transceiver = new SMPPTransceiver(mux, p, "");
    transceiver.connect();

    Message m = new Message();
    m.setConnectionName("main");
    m.setSourceAddress("555");
    m.setDestinationAddress("79160000002");
    m.setMessageString("hi");
    // The receipt request is what makes the multiplexor answer with a delivery receipt.
    m.setReceiptRequested(1);
    // handleResponse runs on another thread, so the id goes through a blocking queue that the test
    // reads later.
    final LinkedBlockingQueue<String> messageIds = new LinkedBlockingQueue<String>();
    transceiver.getOutQueue().offer(new OutgoingObject(m) {
      protected void handleResponse(PDU response) {
        messageIds.add(((SubmitResponse) response).getMessageId());
      }
    });

    IncomingObject receipt = transceiver.getInQueue().poll(5000);
    assertTrue(receipt.getMessage().isReceipt());
    // The receipt goes back to 555, the original sender.
    assertEquals("555", receipt.getMessage().getDestinationAddress());
    assertEquals("Message for 79160000002 delivered ok", receipt.getMessage().getMessageString());
    // The submit response may be handled after the receipt is queued, hence the one-second wait; a
    // null here fails the comparison.
    assertEquals(messageIds.poll(1, TimeUnit.SECONDS), receipt.getMessage().getReceiptedMessageId());
  }

  /** Standard input at its end; past ten reads it waits, as a console with nothing typed does. */
  private static class EndedInput extends InputStream {
    /**
     * Counts every call, including the one that blocks; it is read under the same monitor as read.
     */
    int reads;

    public synchronized int read() {
      // Calls 1 to 10 return -1 at once, and the eleventh waits with no end.
      while (++reads > 10)
        try {
          wait();
        } catch (InterruptedException e) {
        }
      return -1;
    }
  }

  @Test
  public void consolesStopAtEndOfInput() throws Exception {
    EndedInput in = new EndedInput();
    System.setIn(in);
    ConsoleBasedMultiplexor mux = new ConsoleBasedMultiplexor("100", "555", "main", false);
    // Fully qualified because both multiplexor classes share a simple name.
    com.torvarix.sme.test.smpp.ConsoleBasedMultiplexor oldMux = new com.torvarix.sme.test.smpp.ConsoleBasedMultiplexor("100", "555", "main", false);
    mux.connect();
    oldMux.connect();
    try {
      Thread.sleep(300);
      synchronized (in) {
        // Exactly 2 means one read per console; a reader that kept reading after -1 would push the
        // count higher.
        assertEquals(2, in.reads);
      }
    } finally {
      // Both are shut down even when the assertion fails.
      mux.shutdown();
      oldMux.shutdown();
    }
  }
}
