/*
 * Test multiplexor driven from the console: a worker thread reads command lines from standard
 * input, builds Messages from them and passes each to handleMessage. Outgoing submits are not sent
 * anywhere; _sendMessage records them as text and at once answers itself through handleResponse
 * with status 0. Delivery responses are recorded the same way, and the "u" command prints the
 * whole record. connect starts the parent before the console thread, and shutdown stops the parent
 * before the thread.
 */
package com.torvarix.sme.smpp.test;

import com.torvarix.sme.utils.worker.IterativeWorker;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ru.aurorisoft.smpp.Message;
import ru.aurorisoft.smpp.PDU;
import ru.aurorisoft.smpp.SMPPException;

public class ConsoleBasedMultiplexor extends TestMultiplexor {

  private final WorkingThread thread;
  private String sourceAddress;
  private String destAddress;
  private String connectionName;
  /**
   * When true, each console message is split into one-character SAR segments.
   */
  private boolean useSar;

  public ConsoleBasedMultiplexor(String sourceAddress, String destAddress, String connectionName, boolean useSar) {
    this.thread = new WorkingThread();
    this.sourceAddress = sourceAddress;
    this.destAddress = destAddress;
    this.connectionName = connectionName;
    this.useSar = useSar;
  }

  public void sendResponse(PDU response) {
    // The list is shared with the console thread, which prints it under the same lock.
    synchronized(thread.deliveries) {
      thread.deliveries.add("DELIVER_SM_RESP: sn="+response.getSequenceNumber()+"; status="+response.getStatus());
    }
  }

  protected void _sendMessage(Message message) throws SMPPException {
    // just send as a text
    synchronized(thread.deliveries) {
      thread.deliveries.add("SUBMIT_SM: oa="+message.getSourceAddress()+"; da="+message.getDestinationAddress()+"; sn="+message.getSequenceNumber()+"; msg="+message.getMessageString());
    }

    // allways ok
    SimpleResponse resp = new SimpleResponse(message);
    resp.setSequenceNumber(message.getSequenceNumber());
    resp.setStatus(0);
    resp.setStatusClass(0);
    resp.setType(0x80000004);
    handleResponse(resp);    
  }

  public void connect() throws SMPPException {
    // start the listener threads and the console thread
    super.connect();
    thread.start();
  }

  public void shutdown() {
    super.shutdown();
    thread.stop();
  }



  private  class WorkingThread extends IterativeWorker {

    /**
     * Commands are matched by prefix with no separator needed, so "srcABC" sets the source to
     * "ABC".
     */
    private static final String sendCmd = "send";
    private static final String srcCmd = "src";
    private static final String destCmd = "dest";
    private static final String connCmd = "conn";
    private static final String updateCmd = "u";

    /**
     * Incremented before each message, so numbering starts at 1 and runs on across both modes.
     */
    private int seqNumber;
    private List<String> deliveries = new LinkedList<String>();

    public WorkingThread() {
    }

    protected void iterativeWork() {

      System.out.print("IN>");
      String cmd = readCmd();
      // readCmd blocks, and it can stop the worker at end of input, so this check keeps a stopped
      // console from acting on the returned text.
      if (!isStarted()) return;

      // Branches are tried in this order. Any line starting with "u" prints the record, and an
      // empty line is reported as invalid.
      if (cmd.startsWith(sendCmd)) {
        // формат след. : sendОтправить тестовое сообщение
        send(cmd);
      } else if (cmd.startsWith(srcCmd)) {
        src(cmd);
      } else if (cmd.startsWith(destCmd)) {
        dest(cmd);
      } else if (cmd.startsWith(connCmd)) {
        conn(cmd);
      } else if (cmd.startsWith(updateCmd)) {
        printDeliveries();
      } else {
        System.out.println("Invalid command");
      }
    }

    private void send(final String command) {
      String message = command.substring(sendCmd.length()).trim();
      sendMsg(message);
    }

    private void src(final String command) {
      sourceAddress = command.substring(srcCmd.length()).trim();
    }
    private void dest(final String command) {
      destAddress = command.substring(destCmd.length()).trim();
    }
    private void conn(final String command) {
      connectionName = command.substring(connCmd.length()).trim();
    }

    private void sendMsg(final String message) {
      // In this mode the whole text goes out as one message, even when it is empty.
      if (!useSar) {
        Message msg = new Message();
        msg.setSourceAddress(sourceAddress);
        msg.setDestinationAddress(destAddress);
        msg.setMessageString(message);
        msg.setSequenceNumber(++seqNumber);
        msg.setConnectionName(connectionName);

        // just handle it
        handleMessage(msg);
      } else {
        // Example: "hi" becomes two messages, "h" with segment 1 of 2 and "i" with segment 2 of 2,
        // both with reference 0. An empty message sends nothing.
        for (int i=0; i<message.length(); i++) {
          Message msg = new Message();
          msg.setSourceAddress(sourceAddress);
          msg.setDestinationAddress(destAddress);
          msg.setMessageString(String.valueOf(message.charAt(i)));
          msg.setSarMsgRefNum((short) 0);
          msg.setSarSegmentSeqnum((short) (i+1));
          msg.setSarTotalSegments((short) message.length());
          msg.setSequenceNumber(++seqNumber);
          msg.setConnectionName(connectionName);

          // just handle it
          System.out.println("handle "+msg.getMessageString());
          handleMessage(msg);
        }
      }
    }

    /**
     * Entries are printed but never removed, so each "u" prints the full record again.
     */
    private void printDeliveries() {
      synchronized(deliveries) {
        Iterator<String> iter = deliveries.iterator();
        while (iter.hasNext()) System.out.println(iter.next());
      }
    }


    private String readCmd() {
      StringBuffer command = new StringBuffer();
      try {
        int ch;
        // Reads bytes up to '\n' and casts each byte to a char. A read error is printed and the
        // text read so far is returned, as at the end of input; end of input with nothing read
        // stops the console.
        while ((ch = System.in.read()) != '\n' && ch != -1) {
          command.append((char) ch);
        }
        if (ch == -1 && command.length() == 0)
          stop();
      } catch (Throwable e) {
        e.printStackTrace();
      }
      return command.toString();
    }

    protected void stopCurrentWork() {
    }
  }

}
