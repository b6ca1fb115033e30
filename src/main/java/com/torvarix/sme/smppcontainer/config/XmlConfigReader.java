/*
 * Builds a ContainerConfig from an XML file on disk. readConfig parses the file into a DOM, then
 * walks every service, request and request-mapping element in document order, appending one
 * descriptor per element, and finally requires a default-service. A missing required child
 * element, a parse failure or an I/O failure surfaces as ConfigException, so a partly filled
 * config is never returned. Child values are found by tag name anywhere beneath the parent
 * element, and the first match's text is used.
 */
package com.torvarix.sme.smppcontainer.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XmlConfigReader {

    /**
     * Each reader step only appends to the result and none looks up entries added by another, so
     * names in mappings and the default service are stored as given, not resolved against the
     * declared services.
     */
    public static ContainerConfig readConfig(String file) throws ConfigException {
        Document document = loadConfig(file);
        ContainerConfig result = new ContainerConfig();
        readServiceDescriptors(document, result);
        readRequestDescriptors(document, result);
        readRequestMappings(document, result);
        result.setDefaultService(readDefaultService(document));
        return result;
    }

    /**
     * Parses with a default, namespace-unaware DocumentBuilder and closes the stream in finally
     * whatever the outcome. A failure while closing is swallowed so it cannot replace the parse
     * result or the exception already being thrown.
     */
    private static Document loadConfig(String filePath) throws ConfigException {
        File handlersConfig = new File(filePath);
        InputStream is = null;
        try {
            is = new FileInputStream(handlersConfig);
            DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
            // external entities are not resolved
            fact.setFeature("http://xml.org/sax/features/external-general-entities", false);
            fact.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder builder = fact.newDocumentBuilder();
            return builder.parse(is);
        } catch (SAXException ex) {
            throw new ConfigException(ex);
        } catch (ParserConfigurationException ex) {
            throw new ConfigException(ex);
        } catch (IOException ex) {
            // This also covers a missing or unreadable file, because the FileNotFoundException
            // thrown by the stream constructor is an IOException.
            throw new ConfigException(ex);
        } finally {
            if (is != null) try {
                is.close();
            } catch (IOException e) {/*ignored*/}
        }
    }

    /**
     * Each <service> needs a service-name and a service-class, and every nested <init-param>
     * becomes one property. If a param-name repeats, the last value wins because
     * Properties.setProperty overwrites.
     */
    private static void readServiceDescriptors(Document config, ContainerConfig c) throws ConfigException {
        // getElementsByTagName searches the whole document, so <service> elements are picked up at
        // any depth, not only under the root.
        NodeList serviceNodes = config.getElementsByTagName("service");
        for (int i=0; i<serviceNodes.getLength(); i++) {
            Element serviceNode = (Element) serviceNodes.item(i);
            String serviceName = getNodeValue(serviceNode, "service-name");
            if (serviceName == null)
                throw new ConfigException("<service-name> should present inside <service>");

            String serviceClass = getNodeValue(serviceNode, "service-class");
            if (serviceClass == null)
                throw new ConfigException("<service-class> should present inside <service>");

            Properties initParams = new Properties();
            NodeList initParamsNode = serviceNode.getElementsByTagName("init-param");
            for (int j=0; j<initParamsNode.getLength(); j++) {
                Element paramNode = (Element) initParamsNode.item(j);
                String paramName = getNodeValue(paramNode, "param-name");
                if (paramName == null)
                    throw new ConfigException("<param-name> should present inside <init-param>");
                String paramValue = getNodeValue(paramNode, "param-value");
                if (paramValue == null)
                    throw new ConfigException("<param-value> should present inside <init-param>");
                initParams.setProperty(paramName, paramValue);
            }

            SMPPServiceDescriptor descriptor = new SMPPServiceDescriptor();
            descriptor.setServiceName(serviceName);
            descriptor.setClassName(serviceClass);
            descriptor.setInitParams(initParams);
            c.addServiceDescriptor(descriptor);
        }
    }

    /**
     * Only request-name is required. message-pattern, connector-name and destination-address stay
     * null when absent.
     */
    private static void readRequestDescriptors(Document config, ContainerConfig c) throws ConfigException {
        NodeList requestNodes = config.getElementsByTagName("request");
        for (int i=0; i<requestNodes.getLength(); i++) {
            Element requestNode = (Element) requestNodes.item(i);
            String requestName = getNodeValue(requestNode, "request-name");
            if (requestName == null)
                throw new ConfigException("<request-name> should present inside <request>");

            String messagePattern = getNodeValue(requestNode, "message-pattern");
            String connectorName = getNodeValue(requestNode, "connector-name");
            String destinationAddress = getNodeValue(requestNode, "destination-address");
            boolean receipt;
            try {
                // A missing <receipt> gives null, which parseBoolean treats as false. Only the
                // text "true", in any letter case, yields true, so "yes" or "1" also mean false.
                receipt = Boolean.parseBoolean(getNodeValue(requestNode, "receipt"));
            } catch (Throwable e) {
                throw new ConfigException(e);
            }

            Properties requestParams = new Properties();
            NodeList parameterNodes = requestNode.getElementsByTagName("request-param");
            for (int j=0; j<parameterNodes.getLength(); j++) {
                Element paramNode = (Element) parameterNodes.item(j);
                String paramName = getNodeValue(paramNode, "param-name");
                if (paramName == null)
                    throw new ConfigException("<param-name> should present inside <request-param>");
                String paramValue = getNodeValue(paramNode, "param-value");
                if (paramValue == null)
                    throw new ConfigException("<param-value> should present inside <request-param>");
                // A parameter whose trimmed value starts with '{' requires the request to have a
                // message-pattern. For example, value " {1}" with no <message-pattern> fails,
                // while "abc" is accepted.
                if (paramValue.trim().startsWith("{") && messagePattern == null) {
                    throw new ConfigException("<message-patterm> should present inside <request>");
                }
                requestParams.setProperty(paramName, paramValue);
            }

            SMPPRequestDescriptor descriptor = new SMPPRequestDescriptor();
            descriptor.setRequestName(requestName);
            descriptor.setMessagePattern(messagePattern);
            descriptor.setConnectorName(connectorName);
            descriptor.setDestinationAddress(destinationAddress);
            descriptor.setReceipt(receipt);
            descriptor.setParams(requestParams);
            c.addRequestDescriptor(descriptor);
        }
    }

    /**
     * Each request-mapping pairs a request name with a service name, and both are required.
     * Duplicate mappings are all kept, in document order.
     */
    private static void readRequestMappings(Document config, ContainerConfig c) throws ConfigException {
        NodeList requestMappingNodes = config.getElementsByTagName("request-mapping");
        for (int i=0; i<requestMappingNodes.getLength(); i++) {
            Element requestMappingNode = (Element) requestMappingNodes.item(i);

            String requestName = getNodeValue(requestMappingNode, "request-name");
            if (requestName == null)
                throw new ConfigException("<request-name> should present in <request-mapping>");
            String serviceName = getNodeValue(requestMappingNode, "service-name");
            if (serviceName == null)
                throw new ConfigException("<service-name> should present in <request-mapping>");

            SMPPRequestMapping mapping = new SMPPRequestMapping();
            mapping.setRequestName(requestName);
            mapping.setServiceName(serviceName);
            c.addRequestMapping(mapping);
        }
    }

    /**
     * Only the first <default-service> in document order is used. Its absence, or a missing
     * service-name inside it, is an error. The method is public and takes a Document, so it works
     * on any already parsed tree.
     */
    public static String readDefaultService(Document config) throws ConfigException {
        Node defaultServiceNode = config.getElementsByTagName("default-service").getLength() > 0 ?
                config.getElementsByTagName("default-service").item(0) : null;

        if (defaultServiceNode == null)
            throw new ConfigException("<default-service> should present in <config>");
        String defaultService = getNodeValue((Element) defaultServiceNode, "service-name");
        if (defaultService == null)
            throw new ConfigException("<service-name> should present in <default-service>");
        return defaultService;
    }

    /**
     * Returns the text of the first descendant with the given tag at any depth, including text
     * from its children. When no such element exists, item(0) is null and the call throws, which
     * is turned into a null return. An empty element yields an empty string rather than null, so
     * the required-value checks accept it.
     */
    private static String getNodeValue(Element parentNode, String nodeName) {
        try {
            return parentNode.getElementsByTagName(nodeName).item(0).getTextContent();
        } catch (Throwable e) {
            return null;
        }
    }
}
