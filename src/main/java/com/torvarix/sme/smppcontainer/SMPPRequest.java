/*
 * What a service sees of one message: request name, incoming object, parameters.
 */
package com.torvarix.sme.smppcontainer;

import com.torvarix.sme.utils.smpp.IncomingObject;

public interface SMPPRequest {

  public String getName();

  public IncomingObject getInObj();

  public String getParameter(String paramName);

}
