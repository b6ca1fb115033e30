/*
 * Forwards each incoming request's message to the address given by the forwardTo parameter, first
 * replacing its text when a message parameter is present.
 */
package com.torvarix.sme.handler.services;

import com.torvarix.sme.handler.SMPPRequest;
import com.torvarix.sme.smpp.IncomingObject;

import org.apache.log4j.Category;

import ru.aurorisoft.smpp.Message;

public class ForwarderService extends BasicService {

  private static final Category log = Category.getInstance(ForwarderService.class);

  public boolean serve(SMPPRequest request) {
    try {
      String destinationAddress = request.getParameter("forwardTo");
      String messageString = request.getParameter("message");

      IncomingObject inObj = request.getInObj();
      Message m = inObj.getMessage();
      if (messageString != null)
        m.setMessageString(messageString);

      forward(inObj, destinationAddress);

      return true;

    } catch (Throwable e) {
      log.error(e, e);
    }
    return false;
  }
}
