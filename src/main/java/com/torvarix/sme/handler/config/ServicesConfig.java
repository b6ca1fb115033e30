/*
 * Holds the parsed handler configuration: service descriptors, request descriptors,
 * request-to-service mappings and the default service name. Package-private adders and a setter
 * fill it, as ServicesConfigReader does, and the public getters hand out the live internal lists
 * rather than copies.
 */
package com.torvarix.sme.handler.config;

import java.util.LinkedList;
import java.util.List;

public class ServicesConfig {

   /**
    * Linked lists keep entries in the order they were added, which for the reader is document
    * order.
    */
   private final List<SMPPRequestDescriptor> requests = new LinkedList<SMPPRequestDescriptor>();
    private final List<SMPPServiceDescriptor> services = new LinkedList<SMPPServiceDescriptor>();
    private final List<SMPPRequestMapping> mappings = new LinkedList<SMPPRequestMapping>();
    private String defaultService;

    void addRequestDescriptor(SMPPRequestDescriptor dsc) {
        requests.add(dsc);
    }

    void addServiceDescriptor(SMPPServiceDescriptor dsc) {
        services.add(dsc);
    }

    void addRequestMapping(SMPPRequestMapping mapping) {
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
