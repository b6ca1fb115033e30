package com.torvarix.sme.smppcontainer;

import com.torvarix.sme.smpp.SmscTestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The container with conf/ and EchoService against the stand-in SMSC.
 */
public class ContainerProgramTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void echoesDeliveredMessages() throws Exception {
    SmscTestSupport smsc = new SmscTestSupport();
    SMPPServiceContainer container = new SMPPServiceContainer();
    container.init("conf/smppcontainer.xml", smsc.smppProperties(tmp.getRoot()).getPath());
    container.start();
    smsc.expect("BIND system_id=sme");

    smsc.smsc.deliver("79160000001", "5555", "Echo Hello");
    smsc.expect("DELIVER_SM_RESP status=0");
    smsc.expect("SUBMIT_SM from=5555 to=79160000001 text=Hello");

    smsc.smsc.deliver("79160000001", "5555", "one|two");
    smsc.expect("DELIVER_SM_RESP status=0");
    smsc.expect("DELIVER_SM_RESP status=0");
    smsc.expect("SUBMIT_SM from=5555 to=79160000001 text=onetwo");
    smsc.smsc.stop();
  }
}
