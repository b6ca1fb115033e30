/*
 * Pairs a request name with the name of the service meant to handle it. XmlConfigReader fills one
 * per <request-mapping>, without checking either name against declared requests or services.
 */
package com.torvarix.sme.smppcontainer.config;

/**
 * Отображение запроса на сервис.
 */
public class SMPPRequestMapping {

  private String requestName;
  private String serviceName;

  public String getRequestName() {
    return requestName;
  }

  public void setRequestName(String requestName) {
    this.requestName = requestName;
  }

  public String getServiceName() {
    return serviceName;
  }

  public void setServiceName(String serviceName) {
    this.serviceName = serviceName;
  }
}
