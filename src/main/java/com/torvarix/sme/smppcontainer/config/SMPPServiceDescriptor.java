/*
 * Describes one service by its name, its class name and its init parameters. XmlConfigReader fills
 * one per <service>, giving empty Properties when there is no init-param.
 */
package com.torvarix.sme.smppcontainer.config;

import java.util.Properties;

/**
 * Описание сервиса: имя, класс и параметры инициализации.
 */
public class SMPPServiceDescriptor {

  private String serviceName;
  private String className;
  /**
   * The setter stores the given Properties object itself, so later changes made through the getter
   * affect this descriptor.
   */
  private Properties initParams;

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

  public Properties getInitParams() {
    return initParams;
  }

  public void setInitParams(Properties initParams) {
    this.initParams = initParams;
  }
}
