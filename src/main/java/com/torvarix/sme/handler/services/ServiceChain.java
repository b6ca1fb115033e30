/*
 * Tries its services in the order they were added and stops at the first that reports the request
 * served; an empty chain serves nothing and returns false.
 */
package com.torvarix.sme.handler.services;

import com.torvarix.sme.handler.SMPPRequest;
import com.torvarix.sme.handler.SMPPService;

import java.util.Collection;
import java.util.LinkedList;

public class ServiceChain extends AbstractService{

  private final Collection<SMPPService> services = new LinkedList<SMPPService>();

  public void addService(SMPPService service) {
    services.add(service);
  }

  public boolean serve(SMPPRequest request) {
    for (SMPPService service : services) {
      if (service.serve(request))
        return true;
    }
    return false;
  }
}
