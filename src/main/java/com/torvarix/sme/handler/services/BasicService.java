/*
 * Adds optional rewriting of outgoing messages: when the init parameters set respConnName or
 * respSrcAddr, every message passed to any of the four send overloads gets that connection name or
 * source address before it reaches the queue.
 */
package com.torvarix.sme.handler.services;

import com.torvarix.sme.handler.SMPPServiceException;
import com.torvarix.sme.smpp.OutgoingObject;
import com.torvarix.sme.smpp.ShutdownedException;

import java.util.Properties;

import ru.aurorisoft.smpp.Message;

public abstract class BasicService extends AbstractService {

  private String respConnName;
  private String respSrcAddr;

  protected void init(Properties initParams) throws SMPPServiceException {
    // Runs the base hook first; a property left unset stays null, which turns off the matching
    // rewrite.
    super.init(initParams);

    respConnName = initParams.getProperty("respConnName");
    respSrcAddr = initParams.getProperty("respSrcAddr");
  }

  /**
   * Changes the given message in place and returns the same object.
   */
  private Message transformMessage(Message message) {
    if (respConnName != null)
      message.setConnectionName(respConnName);
    
    if (respSrcAddr != null)
      message.setSourceAddress(respSrcAddr);

    return message;
  }

  protected void send(Message message) throws ShutdownedException {
    super.send(transformMessage(message));
  }

  protected void send(Message message, long timeout) throws ShutdownedException {
    super.send(transformMessage(message), timeout);
  }

  protected void send(OutgoingObject outObj) throws ShutdownedException {
    outObj.setMessage(transformMessage(outObj.getMessage()));
    super.send(outObj);
  }

  protected void send(OutgoingObject outObj, long timeout) throws ShutdownedException {
    outObj.setMessage(transformMessage(outObj.getMessage()));
    super.send(outObj, timeout);
  }
}
