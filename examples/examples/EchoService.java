package examples;

import com.torvarix.sme.smppcontainer.SMPPRequest;
import com.torvarix.sme.smppcontainer.services.BasicService;

import org.apache.log4j.Category;

import ru.aurorisoft.smpp.Message;

/**
 * Container service that answers the sender with the request's "text" parameter, or, when the
 * request has none, with the text it received.
 */
public class EchoService extends BasicService {

  private static final Category log = Category.getInstance(EchoService.class);

  public void serve(SMPPRequest request) {
    Message in = request.getInObj().getMessage();
    String text = request.getParameter("text");
    Message answer = new Message();
    answer.setConnectionName(in.getConnectionName());
    answer.setSourceAddress(in.getDestinationAddress());
    answer.setDestinationAddress(in.getSourceAddress());
    answer.setMessageString(text != null ? text : in.getMessageString());
    try {
      request.getInObj().respond(0);
      send(answer);
    } catch (Exception e) {
      log.error(e, e);
    }
  }
}
