package examples;

import com.torvarix.sme.smppcontainer.SMPPServiceContainer;
import com.torvarix.sme.test.smpp.ConsoleBasedMultiplexor;

/**
 * The SMPP service container with conf/, driven from the console instead of an SMSC: type
 * "send echo hello", then "u" to see what the container sent.
 */
public class ConsoleContainer {

  public static void main(String[] args) throws Exception {
    SMPPServiceContainer container = new SMPPServiceContainer(new ConsoleBasedMultiplexor("79160000001", "5555", "main", false));
    container.init("conf/smppcontainer.xml", "conf/smpp.properties");
    container.start();
  }
}
