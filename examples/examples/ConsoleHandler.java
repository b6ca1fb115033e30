package examples;

import com.torvarix.sme.handler.MessageHandler;
import com.torvarix.sme.smpp.SMPPTransceiver;
import com.torvarix.sme.smpp.test.ConsoleBasedMultiplexor;
import com.torvarix.sme.utils.config.properties.PropertiesConfig;

/**
 * The message handler with conf/, driven from the console instead of an SMSC: type
 * "send fwd 79160000002 hello", then "u" to see what the handler sent.
 */
public class ConsoleHandler {

  public static void main(String[] args) throws Exception {
    SMPPTransceiver transceiver = new SMPPTransceiver(new ConsoleBasedMultiplexor("79160000001", "5555", "main", false),
        new PropertiesConfig("conf/smpp.properties"), "");
    MessageHandler handler = new MessageHandler("conf/config.xml", transceiver.getInQueue(), transceiver.getOutQueue());
    handler.start();
    transceiver.connect();
  }
}
