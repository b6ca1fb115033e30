package examples;

import com.torvarix.sme.smpp.SMPPConnector;

import java.util.HashMap;
import java.util.Map;

import ru.aurorisoft.smpp.Message;
import ru.aurorisoft.smpp.SubmitResponse;

/**
 * Sends one message to the stand-in SMSC on localhost:2775 through SMPPConnector, prints the
 * response, then waits a minute for a message from the SMSC and prints it.
 */
public class SendSms {

  public static void main(String[] args) throws Exception {
    if (args.length < 3) {
      System.err.println("Usage: examples.SendSms <from> <to> <text>");
      return;
    }
    Map<String, String> config = new HashMap<String, String>();
    config.put("host", "localhost");
    config.put("port", "2775");
    config.put("systemId", "sme");
    config.put("password", "secret");
    SMPPConnector connector = new SMPPConnector("main");
    connector.connect(config);

    SubmitResponse response = connector.submit_sm(args[0], args[1], args[2], 10000);
    System.out.println(response == null ? "No response" : "SUBMIT_SM_RESP status=" + response.getStatus() + " message_id=" + response.getMessageId());

    System.out.println("Waiting a minute for a message from the SMSC...");
    Message message = connector.receive(60000);
    System.out.println(message == null ? "No message" : "DELIVER_SM from=" + message.getSourceAddress() + " to=" + message.getDestinationAddress() + " text=" + message.getMessageString());
    connector.disconnect();
  }
}
