/*
 * Holds the parsed container configuration: service descriptors, request descriptors,
 * request-to-service mappings and the default service name. The adders and the default-service
 * setter are package-private, so only code in this package, such as XmlConfigReader, fills it. The
 * public getters return the backing lists themselves rather than copies.
 */
package com.torvarix.sme.smppcontainer.config;

import java.util.LinkedList;
import java.util.List;

public class ContainerConfig {
    /**
     * LinkedList keeps entries in insertion order, which for the reader is document order.
     */
    private final List<SMPPRequestDescriptor> requests = new LinkedList<SMPPRequestDescriptor>();
    private final List<SMPPServiceDescriptor> services = new LinkedList<SMPPServiceDescriptor>();
    private final List<SMPPRequestMapping> mappings = new LinkedList<SMPPRequestMapping>();

    private String defaultService;

    void addRequestDescriptor(SMPPRequestDescriptor d) {
        requests.add(d);
    }

    void addServiceDescriptor(SMPPServiceDescriptor s) {
        services.add(s);
    }

    void addRequestMapping(SMPPRequestMapping m) {
        mappings.add(m);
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
