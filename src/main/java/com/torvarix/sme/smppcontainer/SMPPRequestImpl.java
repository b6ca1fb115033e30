/*
 * Immutable holder built per message by ContainerEngine and RequestPattern and passed to
 * SMPPService.serve.
 */
package com.torvarix.sme.smppcontainer;

import com.torvarix.sme.utils.smpp.IncomingObject;

import java.util.Properties;

class SMPPRequestImpl implements SMPPRequest {

  private final IncomingObject inObj;
  private final Properties params;  
  private final String name;

  /**
   * name is null for a message that no pattern matched.
   */
  public SMPPRequestImpl(String name, IncomingObject inObj, Properties params) {
    this.name = name;
    this.inObj = inObj;
    this.params = params;
  }

  public IncomingObject getInObj() {
    return inObj;
  }

  /**
   * Returns null for a name the request has no parameter for.
   */
  public String getParameter(String name) {
    return params.getProperty(name);
  }

  public String getName() {
    return name;
  }
}
