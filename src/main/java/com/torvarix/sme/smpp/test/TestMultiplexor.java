/*
 * Test multiplexor that leaves actual sending to subclass hooks and delivers incoming messages and
 * responses to listeners on two worker threads. Received messages go into a delayed queue and
 * responses into a blocking queue, and connect starts the threads that drain them, so both
 * listeners must be set before connect. When a response with status 0 arrives for a sent message
 * that requested a receipt, a synthetic delivery receipt is scheduled receiptTimeout ms later. In
 * that case the response is replaced with one carrying a generated receipt id.
 */
package com.torvarix.sme.smpp.test;

import com.torvarix.sme.smpp.OutgoingObject;
import com.torvarix.sme.utils.DelayedQueue;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Category;

import ru.aurorisoft.smpp.AbstractPDU;
import ru.aurorisoft.smpp.Message;
import ru.aurorisoft.smpp.MessageListener;
import ru.aurorisoft.smpp.Multiplexor;
import ru.aurorisoft.smpp.PDU;
import ru.aurorisoft.smpp.ResponseListener;
import ru.aurorisoft.smpp.SMPPException;
import ru.aurorisoft.smpp.SMPPUserException;

public abstract class TestMultiplexor extends Multiplexor
{
	private static final Category log = Category.getInstance(TestMultiplexor.class);


	/**
	 * handleMessage offers 0 for immediate delivery, or the current time plus a delay for later
	 * delivery.
	 */
	private DelayedQueue<Message> msgQueue = new DelayedQueue<Message>();
	private LinkedBlockingQueue<PDU> respQueue = new LinkedBlockingQueue<PDU>();

	protected MessageListener messageListener     = null;
	protected ResponseListener responseListener   = null;


	private MsgListener  msgListenerThread = new MsgListener();
	private RespListener respListenerThread = new RespListener();

	private int seqId = 0;
	/**
	 * The next receipt id to hand out; the first receipt-requesting send gets "0", the next "1".
	 */
	private int receiptId = 0;
  /**
   * Delay in milliseconds between a successful response and delivery of its synthetic receipt.
   */
  private int receiptTimeout = 10000;

  /**
   * Only "5.9", compared without case, changes the receipt's source address.
   */
  private String interfaceVersion = "3.4";
  /**
   * Maps the sequence number of a sent message to its pending receipt; entries are removed when
   * the matching response arrives.
   */
  private Map<Integer, ReceiptInfo> reportAwaitSns = new HashMap<Integer, ReceiptInfo>(100);

  public void setMessageListener(MessageListener messageListener) {
    this.messageListener=messageListener;
  }

  public void setResponseListener(ResponseListener responseListener) {
    this.responseListener = responseListener;
  }

  /**
   * Numbers start at 1 and go up by one per call. The connector name is ignored.
   */
  public void assingSequenceNumber(Message message, String connectorName){
    seqId++;
    message.setSequenceNumber(seqId);
  }

  /**
   * Builds the response by echoing the message's sequence number, with the given status and status
   * class 0.
   */
  public void sendResponse(Message message, int status){
    if (log.isDebugEnabled()) {
      log.debug("DELIVER_SM_RESP sent: conn=" + message.getConnectionName() + ':' + message.getConnectionId() + "; sn=" + message.getSequenceNumber() + "; status=" + status);
    }
    SimpleResponse resp = new SimpleResponse(message);
    resp.setSequenceNumber(message.getSequenceNumber());
    resp.setStatus(status);
    resp.setStatusClass(0);
    // DELIVER_SM_RESP command id (0x80000005)
    resp.setType(0x80000005);

    sendResponse(resp);
  }

  abstract public void sendResponse(PDU response);

  public void sendMessage(Message message, String connectorName, boolean deliveryReceipt) throws SMPPException{
    if (log.isDebugEnabled()) {
      log.debug("SUBMIT_SM sent: conn=" + connectorName + ':' + message.getConnectionId() + "; oa=" + message.getSourceAddress() + "; da=" + message.getDestinationAddress() + "; sn=" + message.getSequenceNumber() + "; data=" + message.getMessageString());
    }
    sendMessage(message);
  }
  /**
   * The entry is keyed by the message's current sequence number, so that number must be assigned
   * before sending for the response to find it.
   */
  public void sendMessage(Message message) throws SMPPException{
    if (message.getReceiptRequested() == 1)
    {
      // Recorded before _sendMessage, so the entry already exists when the response comes back; a
      // repeated sequence number replaces the older entry.
      reportAwaitSns.put(message.getSequenceNumber(), new ReceiptInfo(message, receiptId++));
    }
    _sendMessage(message);
  }


  protected abstract void _sendMessage(Message message) throws SMPPException;

  protected void handleMessage(Message msg) {
    if (log.isDebugEnabled()) {
      log.debug("DELIVER_SM rcvd: conn=" + msg.getConnectionName() + ':' + msg.getConnectionId() + "; oa=" + msg.getSourceAddress() + "; da=" + msg.getDestinationAddress() + "; sn=" + msg.getSequenceNumber() + "; data=" + msg.getMessageString());
    }
    new OutgoingObject().setMessage(msg);
    // A time of 0 makes the message available to the listener thread at once.
    msgQueue.offer(msg,0);
  }

  protected void handleMessage(Message msg, long delay) {
    if (log.isDebugEnabled()) {
      log.debug("DELIVER_SM rcvd: conn=" + msg.getConnectionName() + ':' + msg.getConnectionId() + "; oa=" + msg.getSourceAddress() + "; da=" + msg.getDestinationAddress() + "; sn=" + msg.getSequenceNumber() + "; data=" + msg.getMessageString());
    }
    new OutgoingObject().setMessage(msg);
    // With the default receiptTimeout of 10000, a receipt becomes available about 10 s after its
    // response is handled.
    msgQueue.offer(msg, System.currentTimeMillis() + delay);
  }

  protected void handleResponse(PDU resp)
  {
    if (log.isDebugEnabled()) {
      log.debug("SUBMIT_SM_RESP rcvd: conn=" + ((AbstractPDU)resp).getConnectionName() + ':' + resp.getConnectionId() + "; sn=" + resp.getSequenceNumber() + "; status=" + resp.getStatus());
    }
    // Removing the entry means each send yields at most one receipt, and a non-zero status
    // discards the entry without producing one.
    ReceiptInfo rcptInfo = reportAwaitSns.remove(resp.getSequenceNumber());
    if (rcptInfo != null && resp.getStatus() == 0)
    {
      Message m = new Message();
      m.setReceipt(true);
      m.setDestinationAddress(rcptInfo.originalMessage.getSourceAddress());
      // For version 5.9 the receipt comes from the original destination; for any other version it
      // comes from a fixed number.
      m.setSourceAddress( interfaceVersion.equalsIgnoreCase("5.9") ? rcptInfo.originalMessage.getDestinationAddress():"+70000000000");
      m.setMessageString("Message for "+rcptInfo.originalMessage.getDestinationAddress()+" delivered ok");
      m.setConnectionName(rcptInfo.originalMessage.getConnectionName());
      m.setMessageState((byte) 2);
      try {
        assignSequenceNumber(m);
      } catch (SMPPException ignored) {}
      String rcptId = String.valueOf(rcptInfo.receiptId);
      m.setReceiptedMessageId(rcptId);
      // The response passed to the listener carries the same id as the receipt's receipted message
      // id, so the listener can match the two.
      respQueue.offer(new SimpleReceiptResponse(resp, rcptId));
      handleMessage(m, receiptTimeout);
    }
    else
    {
      respQueue.offer(resp);
    }
  }

  /**
   * Each thread can be started only once, so a second connect throws IllegalThreadStateException.
   */
  public void connect() throws SMPPException {
		msgListenerThread.start();
		respListenerThread.start();
	}

	/**
	 * Only clears the flags; each thread exits once its current poll returns, which can take up to
	 * 10 s.
	 */
	public void shutdown() {
		msgListenerThread.shutdown();
		respListenerThread.shutdown();
	}

  private static class ReceiptInfo
  {
    private Message originalMessage;
    private int receiptId;

    public ReceiptInfo(Message originalMessage, int receiptId)
    {
      this.originalMessage = originalMessage;
      this.receiptId = receiptId;
    }
  }

	private class RespListener extends Thread
	{
		private volatile boolean started = true;
		public void run() {
			while (started)
				try {
					// The timeout lets the loop recheck started even when no response arrives.
					PDU resp = respQueue.poll(10, TimeUnit.SECONDS);
					if (resp == null) continue;
					// If no response listener is set, the NullPointerException is caught below and
					// logged, and the loop continues.
					responseListener.handleResponse(resp);
				}
				catch (SMPPException e) {
					log.error("Handle response error", e);
				}
        catch (Throwable e)
        {
          log.error(e,e);
        }
		}
		public void shutdown() {
			started = false;
		}
	}

	private class MsgListener extends Thread
	{
		private volatile boolean started = true;
		public void run()
		{
			while (started)
      {
        Message msg = null;
				try {
					// As with responses, the timeout lets the loop notice shutdown while the queue
					// is empty.
					msg  = msgQueue.poll(10000);
					if (msg == null) continue;
					messageListener.handleMessage(msg);
				}
				catch (SMPPUserException e) {
					log.error("Handle msg error", e);
          // msg is non-null here because the exception can only come from the listener call, so
          // the message is answered with the listener's error code.
          sendResponse(msg, e.getErrorCode());
				}
        catch (Throwable e)
        {
          log.error(e,e);
        }
			}
		}
		public void shutdown() {
			started = false;
		}
	}

  /**
   * Read each time a response is handled, so a change applies only to receipts scheduled
   * afterwards.
   */
  public int getReceiptTimeout() {
    return receiptTimeout;
  }

  public void setReceiptTimeout(int receiptTimeout) {
    this.receiptTimeout = receiptTimeout;
  }

  public String getInterfaceVersion() {
    return interfaceVersion;
  }

  public void setInterfaceVersion(String interfaceVersion) {
    this.interfaceVersion = interfaceVersion;
  }
}
