/*
 * Describes one configured service by name and implementing class, with string init parameters.
 * XmlConfigReader builds one per <service> element.
 */
package com.torvarix.sme.handler.config;

import java.util.Properties;

/**
 * Описание сервиса: имя, класс и параметры инициализации.
 */
public class SMPPServiceDescriptor {

  private String serviceName;
  private String className;
  /**
   * A repeated name overwrites the earlier value, and getInitParams returns this live Properties
   * object.
   */
  private final Properties initParams = new Properties();

  public String getServiceName() {
    return serviceName;
  }

  public void setServiceName(String serviceName) {
    this.serviceName = serviceName;
  }

  public String getClassName() {
    return className;
  }

  public void setClassName(String className) {
    this.className = className;
  }

  public void setInitParam(String name, String value) {
    initParams.setProperty(name, value);
  }

  public Properties getInitParams() {
    return initParams;
  }
}
