/*
 * Carries one matched request to the services: the pattern name, the incoming object and the
 * parameters resolved from its text.
 */
package com.torvarix.sme.handler;

import com.torvarix.sme.smpp.IncomingObject;

import java.util.Properties;

/**
 * Представляет запрос от пользователя
 */
public class SMPPRequest {
  private final IncomingObject inObj;
  private final Properties params;
  private final String name;

  public SMPPRequest(String name, IncomingObject inObj, Properties params) {
    this.name = name;
    this.inObj = inObj;
    this.params = params;
  }

  public IncomingObject getInObj() {
    return inObj;
  }

  public Properties parameters() {
    return params;
  }

  /**
   * Unknown names give null; a defined parameter that resolved to nothing gives an empty string.
   */
  public String getParameter(String name) {
    return params.getProperty(name);
  }

  public String getName() {
    return name;
  }
}
