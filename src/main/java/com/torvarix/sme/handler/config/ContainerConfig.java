/*
 * Holds the parsed handler configuration: the service, request and mapping descriptors and the
 * default service name.
 */
package com.torvarix.sme.handler.config;

import java.util.LinkedList;
import java.util.List;

/**
 * Each list keeps insertion order, which is the order the reader found the elements in the XML.
 */
public class ContainerConfig {

  private final List<SMPPRequestDescriptor> requests;
  private final List<SMPPServiceDescriptor> services;
  private final List<SMPPRequestMapping> mappings;
  private String defaultService;

  
  public ContainerConfig() {
    requests = new LinkedList<SMPPRequestDescriptor>();
    services = new LinkedList<SMPPServiceDescriptor>();
    mappings = new LinkedList<SMPPRequestMapping>();
  }

  /**
   * The add and set methods are package-private, so only code in this package can fill the config.
   * The getters return the live lists themselves, not copies.
   */
  void addRequestDescriptor(final SMPPRequestDescriptor descriptor) {
    requests.add(descriptor);
  }

  void addServiceDescriptor(final SMPPServiceDescriptor service) {
    services.add(service);
  }
  
  void addRequestMapping(final SMPPRequestMapping mapping) {
    mappings.add(mapping);
  }

  public String getDefaultService() {
    return defaultService;
  }

  void setDefaultService(String defaultService) {
    this.defaultService = defaultService;
  }

  public List<SMPPRequestMapping> getMappings() {
    return mappings;
  }

  public List<SMPPRequestDescriptor> getRequests() {
    return requests;
  }

  public List<SMPPServiceDescriptor> getServices() {
    return services;
  }
}
