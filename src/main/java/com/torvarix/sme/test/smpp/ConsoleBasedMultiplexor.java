/*
 * Test multiplexor driven from the console. A worker thread reads lines from standard input:
 * "send" text becomes incoming messages passed to handleMessage, and "src", "dest" and "conn"
 * change the addresses and connection name used for later sends. Outgoing submits and responses
 * are not transmitted; they are recorded as text in an in-memory list that the "u" command prints.
 * Every submit is answered at once with a synthetic success response fed to handleResponse.
 * connect starts the worker and shutdown stops it.
 */
package com.torvarix.sme.test.smpp;

import com.torvarix.sme.utils.worker.IterativeWorker;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ru.aurorisoft.smpp.Message;
import ru.aurorisoft.smpp.PDU;
import ru.aurorisoft.smpp.SMPPException;

public class ConsoleBasedMultiplexor  extends TestMultiplexor{

    private final WorkingThread thread = new WorkingThread();

    private String sourceAddress;
    private String destAddress;
    private String connectionName;
    /**
     * When true, the typed text is split into one single-character segment per character instead
     * of one message.
     */
    private boolean useSar;

    public ConsoleBasedMultiplexor(String sourceAddress, String destAddress, String connectionName, boolean useSar) {
        this.sourceAddress = sourceAddress;
        this.destAddress = destAddress;
        this.connectionName = connectionName;
        this.useSar = useSar;
    }

    public void sendResponse(PDU response) {
        // Synchronizes on the list because this may run on another thread while the console thread
        // iterates it in printDeliveries.
        synchronized (thread.deliveries){
            thread.deliveries.add("DELIVER_SM_RESP: sn="+response.getSequenceNumber()+"; status="+response.getStatus());
        }
    }

    public void sendMessage(Message message) throws SMPPException {
        synchronized (thread.deliveries){
            thread.deliveries.add("SUBMIT_SM: oa="+message.getSourceAddress()+"; da="+message.getDestinationAddress()+
              "; sn="+message.getSequenceNumber()+"; msg="+message.getMessageString());
        }

        // Replies immediately with a fixed success, status 0, using the SMPP submit_sm_resp
        // command id and carrying the submit's sequence number. The listener therefore sees every
        // submit acknowledged.
        SimpleResponse resp = new SimpleResponse(message);
        resp.setSequenceNumber(message.getSequenceNumber());
        resp.setStatus(0x00);
        resp.setStatusClass(0);
        resp.setType(0x80000004);
        handleResponse(resp);
    }

    public void connect() throws SMPPException {
        thread.start();
    }

    public void shutdown() {
        thread.stop();
    }

    private class WorkingThread extends IterativeWorker {

        /**
         * Commands are matched by prefix, checked in the order send, src, dest, conn, u. Any line
         * starting with "u" prints the deliveries, and "sendhi" sends "hi".
         */
        private static final String sendCmd = "send";
        private static final String srcCmd = "src";
        private static final String destCmd = "dest";
        private static final String connCmd = "conn";
        private static final String updateCmd = "u";

        /**
         * Sequence numbers for messages generated from console input. It starts at 1 and counts
         * each SAR segment separately.
         */
        private int seqNumber;

        /**
         * Every access synchronizes on this list. It is never cleared, so "u" prints the full
         * history each time.
         */
        private List<String> deliveries = new LinkedList<String>();

        public WorkingThread() {}

        protected void iterativeWork() {

            System.out.print("IN>");
            String cmd = readCmd();

            // Skips handling when readCmd has stopped the worker at end of input, or when the
            // worker was stopped while blocked reading.
            if (!isStarted())
                return;

            if (cmd.startsWith(sendCmd)){
                send(cmd);
            }else if (cmd.startsWith(srcCmd)){
                src(cmd);
            }else if (cmd.startsWith(destCmd)){
                dest(cmd);
            }else if (cmd.startsWith(connCmd)){
                conn(cmd);
            }else if (cmd.startsWith(updateCmd)){
                printDeliveries();
            }else
                System.out.println("Invalid command");
        }

        private void send(String command) {
            sendMsg(command.substring(sendCmd.length()).trim());
        }

        private void src(String command) {
            sourceAddress = command.substring(srcCmd.length()).trim();
        }

        private void dest(String command) {
            destAddress = command.substring(destCmd.length()).trim();
        }

        private void conn(String command) {
            connectionName = command.substring(connCmd.length()).trim();
        }

        private void sendMsg(String message) {

            if(!useSar){

                Message msg = new Message();
                msg.setSourceAddress(sourceAddress);
                msg.setDestinationAddress(destAddress);
                msg.setMessageString(message);
                seqNumber++;
                msg.setSequenceNumber(seqNumber);
                msg.setConnectionName(connectionName);
                handleMessage(msg);
            }else {

                // In SAR mode, "abc" becomes three messages "a", "b" and "c", with segment numbers
                // 1 to 3, a total of 3, reference 0, and one sequence number each. Empty text
                // sends nothing.
                for(int i= 0; i< message.length(); i++){
                    Message msg = new Message();
                    msg.setSourceAddress(sourceAddress);
                    msg.setDestinationAddress(destAddress);
                    msg.setMessageString(String.valueOf(message.charAt(i)));
                    msg.setSarMsgRefNum((short) 0);
                    msg.setSarSegmentSeqnum((short) (i+1));
                    msg.setSarTotalSegments((short) message.length());
                    seqNumber++;
                    msg.setSequenceNumber(seqNumber);
                    msg.setConnectionName(connectionName);
                    System.out.println("handle "+msg.getMessageString());
                    handleMessage(msg);
                }
            }

        }

        private void printDeliveries() {
            synchronized (deliveries){
                Iterator<String> iter = deliveries.iterator();
                while(iter.hasNext()){
                    System.out.println(iter.next());
                }
            }
        }

        /**
         * Reads bytes up to but not including '\n', one byte per char. On an I/O error, or at the
         * end of input, the text read so far is returned; end of input with nothing read stops the
         * console.
         */
        private String readCmd() {

            String command = "";
            try {
                int i;
                // A Windows line ending leaves a trailing '\r' in the command. Prefix matching
                // still succeeds, and the trim in each handler removes it from the argument.
                while ((i=System.in.read()) != '\n' && i != -1)
                    command += (char)i;
                if (i == -1 && command.length() == 0)
                    stop();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return command;
        }

        protected void stopCurrentWork() {/*nothing*/}
    }
}
