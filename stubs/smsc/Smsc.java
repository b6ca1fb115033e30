// Stand-in SMSC for trying the programs here (no operator's SMSC can be reached); built on jsmpp's
// server session. Run: java -cp "target/classes:target/lib/*" smsc.Smsc <port> [<destination prefix>=<status> ...]
package smsc;

import com.cloudhopper.commons.charset.CharsetUtil;
import com.cloudhopper.commons.charset.GSMCharset;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jsmpp.bean.AbstractSmCommand;
import org.jsmpp.bean.BroadcastSm;
import org.jsmpp.bean.CancelBroadcastSm;
import org.jsmpp.bean.CancelSm;
import org.jsmpp.bean.DataSm;
import org.jsmpp.bean.ESMClass;
import org.jsmpp.bean.InterfaceVersion;
import org.jsmpp.bean.NumberingPlanIndicator;
import org.jsmpp.bean.OptionalParameter;
import org.jsmpp.bean.OptionalParameters;
import org.jsmpp.bean.QueryBroadcastSm;
import org.jsmpp.bean.QuerySm;
import org.jsmpp.bean.RawDataCoding;
import org.jsmpp.bean.RegisteredDelivery;
import org.jsmpp.bean.ReplaceSm;
import org.jsmpp.bean.SubmitMulti;
import org.jsmpp.bean.SubmitSm;
import org.jsmpp.bean.TypeOfNumber;
import org.jsmpp.extra.NegativeResponseException;
import org.jsmpp.extra.ProcessRequestException;
import org.jsmpp.session.BindRequest;
import org.jsmpp.session.BroadcastSmResult;
import org.jsmpp.session.DataSmResult;
import org.jsmpp.session.QueryBroadcastSmResult;
import org.jsmpp.session.QuerySmResult;
import org.jsmpp.session.SMPPServerSession;
import org.jsmpp.session.SMPPServerSessionListener;
import org.jsmpp.session.ServerMessageReceiverListener;
import org.jsmpp.session.Session;
import org.jsmpp.session.SubmitMultiResult;
import org.jsmpp.session.SubmitSmResult;
import org.jsmpp.util.RandomMessageIDGenerator;

/**
 * Accepts any bind; answers submit_sm and data_sm with a fresh message id and status 0, or with
 * the status given for the longest matching destination prefix; sends deliver_sm to the SME last
 * bound. Prints one line for each exchange.
 */
public class Smsc implements ServerMessageReceiverListener {

  private static final int ESME_RINVCMDID = 0x03;
  private static final Charset LATIN1 = Charset.forName("ISO-8859-1");
  private static final Charset UCS2 = Charset.forName("UTF-16BE");

  private final SMPPServerSessionListener listener;
  private final Map<String, Integer> statuses;
  private final PrintStream out;
  private final RandomMessageIDGenerator messageIds = new RandomMessageIDGenerator();
  private volatile SMPPServerSession session;
  private volatile boolean running = true;
  private int refNum = 0;

  /**
   * @param port - порт, 0 - любой свободный
   * @param statuses - статус ответа по префиксу адреса назначения
   */
  public Smsc(int port, Map<String, Integer> statuses, PrintStream out) throws IOException {
    this.listener = new SMPPServerSessionListener(port);
    this.statuses = statuses;
    this.out = out;
    listener.setMessageReceiverListener(this);
  }

  public int getPort() {
    return listener.getPort();
  }

  public void start() {
    new Thread("SmscAcceptor") {
      public void run() {
        while (running) {
          try {
            SMPPServerSession s = listener.accept();
            s.setTransactionTimer(30000);
            BindRequest bind = s.waitForBind(5000);
            // Every bind is accepted and answered with its own system_id; the password and
            // system_type are never checked, unlike an SMSC that authenticates the ESMEs binding
            // to it.
            bind.accept(bind.getSystemId(), InterfaceVersion.IF_34);
            session = s;
            out.println("BIND system_id=" + bind.getSystemId());
          } catch (Exception e) {
            if (running)
              out.println("BIND failed: " + e);
          }
        }
      }
    }.start();
  }

  public void stop() throws IOException {
    running = false;
    listener.close();
    if (session != null)
      session.unbindAndClose();
  }

  /**
   * Sends the text as one deliver_sm, or, when it holds '|', each part as a SAR segment; the
   * segments go out together, since the SME answers them once all have come. Text goes in the GSM
   * alphabet (data_coding 0) when it fits, else in UCS-2 (8).
   */
  public void deliver(final String from, final String to, String text) throws InterruptedException {
    final SMPPServerSession s = session;
    if (s == null || !s.getSessionState().isBound()) {
      out.println("DELIVER_SM not sent: no SME bound");
      return;
    }
    final String[] parts = text.split("\\|", -1);
    final short ref;
    synchronized (this) {
      ref = (short) ++refNum;
    }
    Thread[] senders = new Thread[parts.length];
    for (int i = 0; i < parts.length; i++) {
      final int part = i;
      senders[i] = new Thread() {
        public void run() {
          boolean gsm = GSMCharset.canRepresent(parts[part]);
          OptionalParameter[] sar = parts.length == 1 ? new OptionalParameter[0] : new OptionalParameter[] {
              OptionalParameters.newSarMsgRefNum(ref), OptionalParameters.newSarTotalSegments(parts.length),
              OptionalParameters.newSarSegmentSeqnum(part + 1)};
          int status = 0;
          try {
            s.deliverShortMessage("", TypeOfNumber.UNKNOWN, NumberingPlanIndicator.UNKNOWN, from,
                TypeOfNumber.UNKNOWN, NumberingPlanIndicator.UNKNOWN, to, new ESMClass(), (byte) 0, (byte) 0,
                new RegisteredDelivery(0), new RawDataCoding((byte) (gsm ? 0 : 8)),
                gsm ? CharsetUtil.encode(parts[part], CharsetUtil.CHARSET_GSM) : parts[part].getBytes(UCS2), sar);
          } catch (NegativeResponseException e) {
            status = e.getCommandStatus();
          } catch (Exception e) {
            out.println("DELIVER_SM failed: " + e);
            return;
          }
          out.println("DELIVER_SM_RESP status=" + status);
        }
      };
      senders[i].start();
    }
    for (Thread sender : senders)
      sender.join();
  }

  public SubmitSmResult onAcceptSubmitSm(SubmitSm submitSm, SMPPServerSession source) throws ProcessRequestException {
    out.println("SUBMIT_SM from=" + submitSm.getSourceAddr() + " to=" + submitSm.getDestAddress() + " text=" + text(submitSm, submitSm.getShortMessage()));
    checkStatus(submitSm.getDestAddress());
    // No delivery receipt is ever sent, even when the submit_sm's registered_delivery asks for
    // one, whereas an SMSC sends a deliver_sm receipt once the message reaches its final state.
    return new SubmitSmResult(messageIds.newMessageId(), new OptionalParameter[0]);
  }

  public DataSmResult onAcceptDataSm(DataSm dataSm, Session source) throws ProcessRequestException {
    out.println("DATA_SM from=" + dataSm.getSourceAddr() + " to=" + dataSm.getDestAddress() + " text=" + text(dataSm, null));
    checkStatus(dataSm.getDestAddress());
    return new DataSmResult(messageIds.newMessageId(), new OptionalParameter[0]);
  }

  private void checkStatus(String destination) throws ProcessRequestException {
    String prefix = "";
    for (String p : statuses.keySet())
      if (destination.startsWith(p) && p.length() >= prefix.length())
        prefix = p;
    Integer status = statuses.get(prefix);
    if (status != null && status != 0)
      throw new ProcessRequestException("Rejected by prefix " + prefix, status);
  }

  private static String text(AbstractSmCommand command, byte[] data) {
    OptionalParameter payload = command.getOptionalParameter(OptionalParameter.Tag.MESSAGE_PAYLOAD);
    if ((data == null || data.length == 0) && payload != null)
      data = ((OptionalParameter.OctetString) payload).getValue();
    if (data == null)
      return "";
    int coding = command.getDataCoding() & 0xff;
    return coding == 0 ? CharsetUtil.decode(data, CharsetUtil.CHARSET_GSM) : new String(data, coding == 8 ? UCS2 : LATIN1);
  }

  public SubmitMultiResult onAcceptSubmitMulti(SubmitMulti submitMulti, SMPPServerSession source) throws ProcessRequestException {
    // submit_multi, query_sm, replace_sm, cancel_sm and the broadcast commands are all refused
    // here with ESME_RINVCMDID, although SMPP 3.4 defines query_sm, replace_sm and cancel_sm as
    // requests for the SMSC to serve.
    throw new ProcessRequestException("submit_multi not supported", ESME_RINVCMDID);
  }

  public QuerySmResult onAcceptQuerySm(QuerySm querySm, SMPPServerSession source) throws ProcessRequestException {
    throw new ProcessRequestException("query_sm not supported", ESME_RINVCMDID);
  }

  public void onAcceptReplaceSm(ReplaceSm replaceSm, SMPPServerSession source) throws ProcessRequestException {
    throw new ProcessRequestException("replace_sm not supported", ESME_RINVCMDID);
  }

  public void onAcceptCancelSm(CancelSm cancelSm, SMPPServerSession source) throws ProcessRequestException {
    throw new ProcessRequestException("cancel_sm not supported", ESME_RINVCMDID);
  }

  public BroadcastSmResult onAcceptBroadcastSm(BroadcastSm broadcastSm, SMPPServerSession source) throws ProcessRequestException {
    throw new ProcessRequestException("broadcast_sm not supported", ESME_RINVCMDID);
  }

  public void onAcceptCancelBroadcastSm(CancelBroadcastSm cancelBroadcastSm, SMPPServerSession source) throws ProcessRequestException {
    throw new ProcessRequestException("cancel_broadcast_sm not supported", ESME_RINVCMDID);
  }

  public QueryBroadcastSmResult onAcceptQueryBroadcastSm(QueryBroadcastSm queryBroadcastSm, SMPPServerSession source) throws ProcessRequestException {
    throw new ProcessRequestException("query_broadcast_sm not supported", ESME_RINVCMDID);
  }

  /**
   * Each line on standard input, "from to text", goes to the bound SME as a deliver_sm.
   */
  public static void main(String[] args) throws Exception {
    if (args.length < 1) {
      System.err.println("Usage: smsc.Smsc <port> [<destination prefix>=<status> ...]");
      System.exit(1);
    }
    Map<String, Integer> statuses = new LinkedHashMap<String, Integer>();
    for (int i = 1; i < args.length; i++) {
      String[] pair = args[i].split("=", 2);
      statuses.put(pair[0], Integer.decode(pair[1]));
    }
    Smsc smsc = new Smsc(Integer.parseInt(args[0]), statuses, System.out);
    smsc.start();
    System.out.println("SMSC listening on port " + smsc.getPort());
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    String line;
    while ((line = in.readLine()) != null) {
      String[] words = line.trim().split("\\s+", 3);
      if (words.length == 3)
        smsc.deliver(words[0], words[1], words[2]);
      else if (line.trim().length() > 0)
        System.out.println("Type: <from> <to> <text>");
    }
  }
}
