/*
 * Routes one incoming SMPP message to a service. It looks up the request mapping and builds the
 * request from the matched pattern, or falls back to a default request and the default service,
 * then calls serve. It responds with code 101 when there is no service or when serve returns
 * false.
 */
package com.torvarix.sme.handler.handlers;

import com.torvarix.sme.handler.RequestToServiceMap;
import com.torvarix.sme.handler.SMPPRequest;
import com.torvarix.sme.handler.SMPPService;
import com.torvarix.sme.smpp.IncomingObject;

import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Category;

import ru.aurorisoft.smpp.Message;
import ru.aurorisoft.smpp.SMPPException;

class HandleMessageTask implements Runnable {
  private static Category log = Category.getInstance(HandleMessageTask.class);

  private final RequestToServiceMap reqMappings;
  private final IncomingObject inObj;

  public HandleMessageTask(RequestToServiceMap reqMappings, IncomingObject inObj) {
    this.reqMappings = reqMappings;
    this.inObj = inObj;
  }

  public void run() {
    long t = System.currentTimeMillis();

    if(log.isDebugEnabled()) {
      Message m = inObj.getMessage();
      StringBuilder buf = new StringBuilder(50);
      buf.append("Handle in msg:");
      buf.append("oa=").append(m.getSourceAddress());
      buf.append("; da=").append(m.getDestinationAddress());
      buf.append("; conn=").append(m.getConnectionName());
      buf.append("; txt=").append(m.getMessageString());
      log.debug(buf);
    }

    // A null entry means no mapping matched, so the default service handles the message.
    RequestToServiceMap.Entry reqToService = reqMappings.getEntry(inObj);
    SMPPRequest req;
    SMPPService service;

    if (reqToService != null) {
        req = reqToService.getPattern().createRequest(inObj);
        service = reqToService.getService();
    } else {                       // use default service
      // The fallback request has no parameters.
      req = new SMPPRequest("Default request", inObj, new Properties());
      service = reqMappings.getDefaultService();
    }

    if(log.isInfoEnabled())
      log.info("Lookup time = "+(System.currentTimeMillis()-t));

    // A null service gets the same 101 response as a refused request, but a failure to send it is
    // logged with its own message.
    if (service != null) {
      if (log.isDebugEnabled()) {
        StringBuilder buf = new StringBuilder(100);
        buf.append("Msg parse res:\n");
        buf.append("Req name=").append(req.getName()).append('\n');
        buf.append("Serv cls=").append(service.getClass().getCanonicalName()).append('\n');
        buf.append("Req req:\n");
        for (Map.Entry e : req.parameters().entrySet()) {
          buf.append(e.getKey()).append('=');
          buf.append(e.getValue()).append('\n');
        }
        log.debug(buf);
      }

      try {
        // When serve throws, the error is only logged and no response is sent.
        if (!service.serve(req))
          inObj.respond(101);  // service can't handle request
      } catch (Throwable e) {
        log.error("Serve request err in "+service.getClass().getName(), e);
      }

    } else
      try {
        inObj.respond(101);
      } catch (SMPPException e) {
        log.error("Can't send response", e);
      }
    // Measured from the same start time t, so the serve time includes the lookup time.
    if(log.isInfoEnabled())
      log.info("Serve time = "+(System.currentTimeMillis()-t));
  }

}
