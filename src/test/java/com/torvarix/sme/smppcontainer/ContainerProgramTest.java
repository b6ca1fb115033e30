/*
 * Starts SMPPServiceContainer with conf/smppcontainer.xml and a properties file pointed at
 * SmscTestSupport's port, then delivers messages from the Smsc and waits for the lines it prints.
 * One test checks echo replies, a '|' text answered in two parts, and the retry count for a
 * temporary error. The other checks that a start that fails also closes the outgoing queue.
 */
package com.torvarix.sme.smppcontainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.torvarix.sme.smpp.SmscTestSupport;
import com.torvarix.sme.utils.smpp.OutgoingObject;
import com.torvarix.sme.utils.smpp.ShutdownedException;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The container with conf/ and EchoService against the stand-in SMSC.
 */
public class ContainerProgramTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private SmscTestSupport smsc;
  private SMPPServiceContainer started;

  @After
  public void stop() throws Exception {
    // The container stops before the Smsc, and the Smsc stops even if the container's stop throws.
    try {
      if (started != null)
        started.stop();
    } finally {
      smsc.smsc.stop();
    }
  }

  @Test
  public void echoesDeliveredMessages() throws Exception {
    // Gives prefix 7777 status 69, which the retry case below relies on.
    smsc = new SmscTestSupport("7777=69");
    SMPPServiceContainer container = new SMPPServiceContainer();
    // Overrides the file's retry period with 200.
    container.init("conf/smppcontainer.xml", smsc.smppProperties(tmp.getRoot(), "messagesender.retry.period", "200").getPath());
    container.start();
    // Set only after start succeeds.
    started = container;
    smsc.expect("BIND system_id=sme");

    // The reply swaps the two addresses and drops the "Echo " word.
    smsc.smsc.deliver("79160000001", "5555", "Echo Hello");
    smsc.expect("DELIVER_SM_RESP status=0");
    smsc.expect("SUBMIT_SM from=5555 to=79160000001 text=Hello");

    smsc.smsc.deliver("79160000001", "5555", "one|two");
    smsc.expect("DELIVER_SM_RESP status=0");
    smsc.expect("DELIVER_SM_RESP status=0");
    smsc.expect("SUBMIT_SM from=5555 to=79160000001 text=onetwo");

    // a temporary error: sent again until max.retries (2) retries are spent
    smsc.smsc.deliver("7777", "5555", "echo retry");
    // Three sends are the first try plus two retries.
    for (int i = 0; i < 3; i++)
      smsc.expect("SUBMIT_SM from=5555 to=7777 text=retry");
    // 600 ms covers three more 200 ms retry periods; count is 0 because expect has already taken
    // the three lines.
    Thread.sleep(600);
    assertEquals(0, smsc.count("SUBMIT_SM"));
  }

  @Test
  public void failedStartStopsTheSender() throws Exception {
    smsc = new SmscTestSupport();
    // Stopped at once, so nothing listens on the port and start must fail.
    smsc.smsc.stop();
    SMPPServiceContainer container = new SMPPServiceContainer();
    container.init("conf/smppcontainer.xml", smsc.smppProperties(tmp.getRoot()).getPath());
    try {
      container.start();
      fail("started with no SMSC");
    } catch (SMPPServiceContainerException e) {
    }
    try {
      // ShutdownedException shows the failed start also stopped the sender.
      container.getOutgoingQueue().offer(new OutgoingObject());
      fail("the sender still takes messages");
    } catch (ShutdownedException e) {
    }
  }
}
