/*
 * Builds a ServicesConfig from an XML file. It parses the file into a DOM with external entities
 * disabled, then collects every service, request and request-mapping element and the first
 * default-service element. Each reader walks getElementsByTagName results, which cover matching
 * elements at any depth in document order, and pulls child values through getNodeValue or
 * getNodeValueNotNull. Any missing required tag, I/O error or parse error becomes a
 * ConfigException, so no partly filled config is returned.
 */
package com.torvarix.sme.handler.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ServicesConfigReader {

    /**
     * Load and read config from XML file
     * @param configFile config file name
     * @return loaded configuration
     * @throws com.torvarix.sme.handler.config.ConfigException if loading or reading failed
     */
    public static ServicesConfig readConfig(String configFile) throws ConfigException {
        // Fails with ConfigException when the file cannot be opened or is not well-formed XML.
        Document doc = loadConfig(configFile);
        ServicesConfig sc = new ServicesConfig();
        // The default service is read last, so a missing default-service element fails the whole
        // load even after all the lists were filled.
        readServiceDescriptors(doc, sc);
        readRequestDescriptors(doc, sc);
        readRequestMappings(doc, sc);
        sc.setDefaultService(readDefaultService(doc));
        return sc;
    }

    private static Document loadConfig(String configFileName) throws ConfigException {
        Document doc;
        File file = new File(configFileName);
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // do not resolve external entities
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            doc = db.parse(is);
        } catch (SAXException e) {
            throw new ConfigException(e);
        } catch (ParserConfigurationException e) {
            throw new ConfigException(e);
        } catch (IOException e) {
            throw new ConfigException(e);
        } finally {
            // The stream is closed on success and failure alike; an error while closing is ignored
            // so it cannot replace the parse result or the exception.
            if (is != null)
              try {
                is.close();
            } catch (IOException e) {}
        }
        return doc;
    }

    private static void readServiceDescriptors(final Document doc, final ServicesConfig conf) throws ConfigException {
        NodeList servs = doc.getElementsByTagName("service");
        for (int i = 0; i < servs.getLength(); i++) {
            Element servNode = (Element) servs.item(i);
            SMPPServiceDescriptor dsc = new SMPPServiceDescriptor();
            dsc.setServiceName(getNodeValueNotNull(servNode, "service-name"));
            dsc.setClassName(getNodeValueNotNull(servNode, "service-class"));
            // The search is nested, so every init-param below this service is taken, and each
            // needs both param-name and param-value.
            NodeList params = servNode.getElementsByTagName("init-param");
            for (int j = 0; j < params.getLength(); j++) {
                Element paramNode = (Element) params.item(j);
                dsc.setInitParam(getNodeValueNotNull(paramNode, "param-name"), getNodeValueNotNull(paramNode, "param-value"));
            }
            conf.addServiceDescriptor(dsc);
        }
    }

    private static void readRequestDescriptors(final Document doc, final ServicesConfig conf) throws ConfigException {
        NodeList reqs = doc.getElementsByTagName("request");
        for (int i = 0; i < reqs.getLength(); i++) {
            Element reqNode = (Element) reqs.item(i);
            SMPPRequestDescriptor dsc = new SMPPRequestDescriptor();
            dsc.setRequestName(getNodeValueNotNull(reqNode, "request-name"));
            // Optional fields stay null when the tag is absent.
            dsc.setMessagePattern(getNodeValue(reqNode, "message-pattern"));
            dsc.setConnectorName(getNodeValue(reqNode, "connector-name"));
            dsc.setDestinationAddress(getNodeValue(reqNode, "destination-address"));
            dsc.setSourceAddress(getNodeValue(reqNode, "source-address"));
            // Boolean.parseBoolean gives true only for "true" in any letter case, so an absent tag
            // (null) or text with spaces like " true " gives false.
            dsc.setReceipt(Boolean.parseBoolean(getNodeValue(reqNode, "receipt")));

            NodeList params = reqNode.getElementsByTagName("request-param");
            for (int j = 0; j < params.getLength(); j++) {
                Element paramNode = (Element) params.item(j);
                dsc.setParam(getNodeValueNotNull(paramNode, "param-name"), getNodeValueNotNull(paramNode, "param-value"));
            }
            conf.addRequestDescriptor(dsc);
        }
    }

    private static void readRequestMappings(Document doc, final ServicesConfig conf) throws ConfigException {
        NodeList mappings = doc.getElementsByTagName("request-mapping");
        for (int i = 0; i < mappings.getLength(); i++) {
            Element mappingNode = (Element) mappings.item(i);
            SMPPRequestMapping m = new SMPPRequestMapping();
            m.setRequestName(getNodeValueNotNull(mappingNode, "request-name"));

            String serviceName = getNodeValue(mappingNode, "service-name");
            String chainName = getNodeValue(mappingNode, "service-chain");
            // When both tags exist, service-name wins and service-chain is ignored.
            if (serviceName != null)
                m.setServiceName(serviceName);
            else if (chainName != null)
                m.setServiceChain(chainName);
            else
              throw new ConfigException("<service-name> or <service-chain> should present in <request-mapping>");

            conf.addRequestMapping(m);
        }
    }

    public static String readDefaultService(Document doc) throws ConfigException {
        // Only the first default-service element counts; any others are ignored.
        Element dsNode = (doc.getElementsByTagName("default-service").getLength() > 0) ? ((Element) doc.getElementsByTagName("default-service").item(0)) : null;
        if (dsNode == null)
            throw new ConfigException("<default-service> should present in <config>");
        return getNodeValueNotNull(dsNode, "service-name");
    }

    private static String getNodeValue(Element element, String tagName) {
        String value;
        try {
            // item(0) is null when no such descendant exists, and the resulting
            // NullPointerException is caught to return null; getTextContent joins all descendant
            // text without trimming it.
            value = element.getElementsByTagName(tagName).item(0).getTextContent();
        } catch (Throwable e) {
            value = null;
        }
        return value;
    }

    private static String getNodeValueNotNull(Element element, String tagName) throws ConfigException {
        String val = getNodeValue(element, tagName);
        if (val == null)
            throw new ConfigException('<' + tagName + "> should present in " + element.getNodeName());
        return val;
    }
}
