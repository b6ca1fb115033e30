/*
 * Base for SMPP services: it holds the outgoing queue and init parameters given by the container
 * and offers send helpers that wrap messages as OutgoingObject entries on that queue.
 * init(OutgoingQueue, Properties) must run before any send or forward, since both use the stored
 * queue. forward reuses an incoming message as the outgoing one and attaches a private
 * OutgoingObject subclass that answers the original sender once the forwarded copy is answered or
 * fails.
 */
package com.torvarix.sme.handler.services;

import com.torvarix.sme.handler.SMPPService;
import com.torvarix.sme.handler.SMPPServiceException;
import com.torvarix.sme.smpp.IncomingObject;
import com.torvarix.sme.smpp.OutgoingObject;
import com.torvarix.sme.smpp.OutgoingQueue;
import com.torvarix.sme.smpp.ShutdownedException;

import java.util.Properties;

import org.apache.log4j.Category;

import ru.aurorisoft.smpp.Message;
import ru.aurorisoft.smpp.PDU;
import ru.aurorisoft.smpp.SMPPException;

public abstract class AbstractService implements SMPPService {

  private static final Category log = Category.getInstance(BasicService.class);

  private OutgoingQueue outQueue;
  private Properties initParams;


  /**
   * Final so the queue and parameters are always stored before the subclass hook init(Properties)
   * runs.
   */
  public final void init(OutgoingQueue outQueue, Properties initParams) throws SMPPServiceException {
    this.outQueue = outQueue;
    this.initParams = initParams;
    init(this.initParams);
  }

  protected void init(Properties initParams) throws SMPPServiceException {
  }

  public void destroy() {
  }

  protected Properties getInitParams() {
    // Returns a fresh Properties whose defaults are the stored parameters, so setProperty on the
    // result leaves the service's own parameters unchanged.
    return new Properties(initParams);
  }

  protected void send(Message message) throws ShutdownedException {
    OutgoingObject outObj = new OutgoingObject();
    outObj.setMessage(message);

    outQueue.offer(outObj);
  }

  protected void send(Message message, long timeout) throws ShutdownedException {
    OutgoingObject outObj = new OutgoingObject();
    outObj.setMessage(message);

    outQueue.offer(outObj, timeout);
  }

  protected void send(OutgoingObject outObj) throws ShutdownedException {
    outQueue.offer(outObj);
  }

  protected void send(OutgoingObject outObj, long timeout) throws ShutdownedException {
    outQueue.offer(outObj, timeout);
  }

  /**
   * The incoming message object itself is changed and sent, with its destination overwritten by
   * to. send dispatches to any subclass override, so BasicService's rewriting applies to forwarded
   * messages too.
   */
  protected void forward(IncomingObject inObj, String to) throws ShutdownedException {
    Message msg = inObj.getMessage();
    msg.setDestinationAddress(to);

    ForwarderOutgoingObject outObj = new ForwarderOutgoingObject(msg, inObj);
    // The queue indexes only numbers >= 0, so the incoming number can't take the place of a sent
    // message's. MessageSender assigns the real one when it sends.
    msg.setSequenceNumber(-1);
    send(outObj);
  }

  private static class ForwarderOutgoingObject extends OutgoingObject {

    /**
     * Captured at construction because handleResponse and handleSendError write it back onto the
     * message before answering the original sender.
     */
    private final int sequenceNumber;
    private final IncomingObject inObj;

    public ForwarderOutgoingObject(Message m, IncomingObject inObj) {
      this.sequenceNumber = m.getSequenceNumber();
      this.inObj = inObj;

      setMessage(m);
    }

    /**
     * Answers the original sender with the status carried by the response to the forwarded
     * message.
     */
    public void handleResponse(PDU response) {
      // Restore the original sequence number before responding to the incoming message
      Message m = getMessage();
      m.setSequenceNumber(sequenceNumber);
      try {
        inObj.respond(response.getStatus());
      } catch (SMPPException e) {
        log.error(e, e);
      }
    }

    public void handleSendError() {
      getMessage().setSequenceNumber(sequenceNumber);
      try {
        // A failed send is reported back to the original sender as status 101.
        inObj.respond(101);
      } catch (SMPPException e) {
        log.error(e, e);
      }
    }
  }
}
