/*
 * Base class for pluggable services. The engine calls the package-private init with the shared
 * outgoing queue and the configured parameters, which in turn calls the overridable init hook. It
 * then calls serve once per routed message, on pool threads, so one instance can serve several
 * messages at once.
 */
package com.torvarix.sme.smppcontainer;

import com.torvarix.sme.utils.smpp.OutgoingObject;
import com.torvarix.sme.utils.smpp.OutgoingQueue;
import com.torvarix.sme.utils.smpp.ShutdownedException;

import java.util.Properties;

import ru.aurorisoft.smpp.Message;

public abstract class SMPPService {

  private OutgoingQueue outQueue;
  private Properties initParams;

  void init(OutgoingQueue outQueue, Properties properties) throws SMPPServiceException {
    this.outQueue = outQueue;
    this.initParams = properties;
    init(initParams);
  }

  protected void init(Properties initParams) throws SMPPServiceException {
  }

  public void destroy() {    
  }

  protected Properties getInitParams() {
    // Returns a new Properties that uses the stored ones as defaults, so getProperty sees them,
    // but changes to the result never reach the stored set.
    return new Properties(initParams);
  }

  protected void send(Message message) throws ShutdownedException {
    OutgoingObject outObj = new OutgoingObject();
    outObj.setMessage(message);
    outQueue.offer(outObj);
  }

  protected void send(Message message, long time) throws ShutdownedException {
    OutgoingObject outObj = new OutgoingObject();
    outObj.setMessage(message);
    outQueue.offer(outObj, time);
  }

  protected void send(OutgoingObject outObj) throws ShutdownedException {
    outQueue.offer(outObj);
  }

  protected void send(OutgoingObject outObj, long time) throws ShutdownedException {
    outQueue.offer(outObj, time);
  }

  public abstract void serve(SMPPRequest request);

}
