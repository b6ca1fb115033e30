package examples;

import com.torvarix.sme.handler.SMPPRequest;
import com.torvarix.sme.handler.services.BasicService;

import org.apache.log4j.Category;

import ru.aurorisoft.smpp.Message;

/**
 * Handler service that answers the sender with the "text" init parameter; the handler's default
 * service for requests nothing else takes.
 */
public class HelpService extends BasicService {

  private static final Category log = Category.getInstance(HelpService.class);

  public boolean serve(SMPPRequest request) {
    Message in = request.getInObj().getMessage();
    Message answer = new Message();
    answer.setConnectionName(in.getConnectionName());
    answer.setSourceAddress(in.getDestinationAddress());
    answer.setDestinationAddress(in.getSourceAddress());
    answer.setMessageString(getInitParams().getProperty("text"));
    try {
      request.getInObj().respond(0);
      send(answer);
      return true;
    } catch (Exception e) {
      log.error(e, e);
      return false;
    }
  }
}
