/*
 * Reads the handler configuration XML into a ContainerConfig. readConfig parses the file once into
 * a DOM, then fills services, requests, mappings and the default service in that order from the
 * same document. Each step throws ConfigException on the first required element that is missing.
 * All child values go through getNodeValue, which turns any lookup failure into null.
 */
package com.torvarix.sme.handler.config;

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
   * Each step only adds to the result or sets a field, so a ConfigException at any step discards
   * the whole partly built config.
   */
  public static ContainerConfig readConfig(final String file) throws ConfigException {
    
    final Document doc = loadConfig(file);
    final ContainerConfig result = new ContainerConfig();

    // конфиг сервисов
    readServiceDescriptors(doc, result);

    // конфиг входящих запросов
    readRequestDescriptors(doc, result);

    // конфиг привязки запросов к сервисам
    readRequestMappings(doc, result);

    // имя сервиса по-умолчанию
    result.setDefaultService(readDefaultService(doc));

    return result;
  }

  /**
   * Wraps parse, parser-setup and I/O failures in ConfigException. The stream is closed in finally
   * whether parsing succeeds or not.
   */
  private static Document loadConfig(final String filePath) throws ConfigException {

    File handlersConfig = new File(filePath);
    InputStream input = null;
    try {
      input = new FileInputStream(handlersConfig);

      DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
      // no external entities or DTDs
      docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

      // The features must be set on the factory before the builder is created, because a builder
      // keeps the settings it was created with.
      DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
      return docBuilder.parse(input);

    } catch (SAXException ex) {
      throw new ConfigException(ex);
    } catch (ParserConfigurationException ex) {
      throw new ConfigException(ex);
    } catch (IOException ex) {
      throw new ConfigException(ex);
    } finally {
      // A failure on close is ignored, so it cannot replace the parsed document or the exception
      // already being thrown.
      if (input != null) try { input.close(); } catch (IOException ex) {}
    }
  }

  /**
   * getElementsByTagName searches all descendants, so a <service> element anywhere in the document
   * counts, in document order.
   */
  private static void readServiceDescriptors(final Document config, final ContainerConfig containerConfig) throws ConfigException {
    NodeList serviceNodes = config.getElementsByTagName("service");
    for (int i=0; i<serviceNodes.getLength(); i++) {
      Element serviceNode = (Element) serviceNodes.item(i);

      // service-name and service-class are required; init-params are optional, and a service with
      // none gets an empty Properties.
      String serviceName = getNodeValue(serviceNode, "service-name");
      if (serviceName == null) throw new ConfigException("<service-name> should present inside <service>");

      String serviceClass = getNodeValue(serviceNode, "service-class");
      if (serviceClass == null) throw new ConfigException("<service-class> should present inside <service>");

      // список параметров сервиса
      Properties initParams = new Properties();
      // Matches <init-param> at any depth under this service. If a name repeats, the later value
      // overwrites the earlier one in Properties.
      NodeList initParamsNode = serviceNode.getElementsByTagName("init-param");
      for (int j=0; j<initParamsNode.getLength(); j++) {
        Element paramNode = (Element) initParamsNode.item(j);

        String paramName = getNodeValue(paramNode, "param-name");
        if (paramName == null) throw new ConfigException("<param-name> should present inside <init-param>");

        String paramValue = getNodeValue(paramNode, "param-value");
        if (paramValue == null) throw new ConfigException("<param-value> should present inside <init-param>");

        initParams.setProperty(paramName, paramValue);
      }

      SMPPServiceDescriptor descriptor = new SMPPServiceDescriptor();
      descriptor.setServiceName(serviceName);
      descriptor.setClassName(serviceClass);
      descriptor.setInitParams(initParams);

      containerConfig.addServiceDescriptor(descriptor);
    }
  }

  /**
   * Only request-name is required. message-pattern, connector-name and destination-address stay
   * null when absent.
   */
  private static void readRequestDescriptors(final Document config, final ContainerConfig containerConfig) throws ConfigException {
    NodeList requestNodes = config.getElementsByTagName("request");
    for (int i=0; i<requestNodes.getLength(); i++) {
      Element requestNode = (Element) requestNodes.item(i);

      String requestName = getNodeValue(requestNode, "request-name");
      if (requestName == null) throw new ConfigException("<request-name> should present inside <request>");

      String messagePattern = getNodeValue(requestNode, "message-pattern");

      String connectorName = getNodeValue(requestNode, "connector-name");

      String destinationAddress = getNodeValue(requestNode, "destination-address");
      boolean receipt;
      try {
        // parseBoolean gives true only for "true" in any case. A missing <receipt> reaches it as
        // null and yields false, as does any other text.
        receipt = Boolean.parseBoolean(getNodeValue(requestNode, "receipt"));
      } catch (Throwable e) {
        throw new ConfigException(e);
      }

      // список параметров
      Properties requestParams = new Properties();
      NodeList parameterNodes = requestNode.getElementsByTagName("request-param");
      for (int j=0; j<parameterNodes.getLength(); j++) {
        Element paramNode = (Element) parameterNodes.item(j);

        String paramName = getNodeValue(paramNode, "param-name");
        if (paramName == null) throw new ConfigException("<param-name> should present inside <request-param>");

        String paramValue = getNodeValue(paramNode, "param-value");
        if (paramValue == null) throw new ConfigException("<param-value> should present inside <request-param>");
        // A parameter whose trimmed value starts with "{" needs the request's message-pattern to
        // fill it, so that pairing is checked here. A "{" later in the value, such as "id={1}", is
        // not checked.
        if (paramValue.trim().startsWith("{") && messagePattern == null) throw new ConfigException("<message-patterm> should present inside <request>");

        requestParams.setProperty(paramName, paramValue);
      }

      SMPPRequestDescriptor descriptor = new SMPPRequestDescriptor();
      descriptor.setRequestName(requestName);
      descriptor.setMessagePattern(messagePattern);
      descriptor.setConnectorName(connectorName);
      descriptor.setDestinationAddress(destinationAddress);
      descriptor.setReceipt(receipt);
      descriptor.setParams(requestParams);

      containerConfig.addRequestDescriptor(descriptor);
    }    
  }

  /**
   * Both children are required. Names are stored as given and are not checked against the services
   * or requests read earlier.
   */
  private static void readRequestMappings(final Document config, final ContainerConfig containerConfig) throws ConfigException {
    NodeList requestMappingNodes = config.getElementsByTagName("request-mapping");
    for (int i=0; i<requestMappingNodes.getLength(); i++) {
      Element requestMappingNode = (Element) requestMappingNodes.item(i);

      String requestName = getNodeValue(requestMappingNode, "request-name");
      if (requestName == null) throw new ConfigException("<request-name> should present in <request-mapping>");

      String serviceName = getNodeValue(requestMappingNode, "service-name");
      if (serviceName == null) throw new ConfigException("<service-name> should present in <request-mapping>");

      SMPPRequestMapping mapping = new SMPPRequestMapping();
      mapping.setRequestName(requestName);
      mapping.setServiceName(serviceName);

      containerConfig.addRequestMapping(mapping);
    }

  }

  /**
   * Only the first <default-service> in the document is read; any later ones are ignored.
   */
  public static String readDefaultService(final Document config) throws ConfigException {
    Node defaultServiceNode = config.getElementsByTagName("default-service").getLength() > 0 ?
            config.getElementsByTagName("default-service").item(0) : null;
    if (defaultServiceNode == null) throw new ConfigException("<default-service> should present in <config>");

    String defaultService = getNodeValue((Element)defaultServiceNode, "service-name");
    if (defaultService == null) throw new ConfigException("<service-name> should present in <default-service>");
    
    return defaultService;
  }

  /**
   * Returns the text of the first descendant with this name, including the text of nested
   * elements. When no such element exists, item(0) is null and the resulting exception is
   * swallowed, so the caller gets null.
   */
  private static String getNodeValue(final Element parentNode, final String nodeName) {
    try {
      return parentNode.getElementsByTagName(nodeName).item(0).getTextContent();
    } catch (Throwable e) {}
    return null;
  }

}
