/*
 * Pairs a request name with the service that handles it. XmlConfigReader sets requestName and
 * serviceName from each <request-mapping>, and serviceChain stays null unless set.
 */
package com.torvarix.sme.handler.config;

/**
 * Отображение запроса на сервис или на цепочку сервисов (имена через запятую).
 */
public class SMPPRequestMapping {

  private String requestName;
  private String serviceName;
  private String serviceChain;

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

  public String getServiceChain() {
    return serviceChain;
  }

  public void setServiceChain(String serviceChain) {
    this.serviceChain = serviceChain;
  }
}
