/*
 * Loads an XML routing config into per-condition mask trees and uses them to pick an SMPP
 * connector for each outgoing message. The constructor and reload call _initTrees, which parses
 * each section, checks the result in validation and builds a fresh TempConnectorsMapping. Only
 * after that succeeds are condTreesMap and defConnector replaced, so a failed reload keeps the
 * previous routing. createOutgoingObject reads those two fields to stamp a connector onto a
 * message. It returns a wrapper whose failures walk the connector's on-error chain by re-queuing
 * through the transceiver's out queue.
 */
package com.torvarix.sme.smpp;

import com.torvarix.sme.utils.graph.GraphVertex;
import com.torvarix.sme.utils.graph.OrientedGraph;
import com.torvarix.sme.utils.tree.radix.TemplatesRadixTree;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Category;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import ru.aurorisoft.smpp.Message;
import ru.aurorisoft.smpp.PDU;

public class ConnectorsMapping {
  private static final Category log = Category.getInstance(ConnectorsMapping.class);

  private static final String OPERATOR_TAG = "operator";
  private static final String OPERATOR_DEFAULT_TAG = "operator-default";
  private static final String OPERATOR_NAME_ATTR = "name";
  private static final String OPERATOR_MASK_TAG = "mask";

  private static final String CONNECTOR_TAG = "connector";
  private static final String CONNECTOR_NAME_ATTR = "name";
  private static final String CONNECTOR_SMPP_TAG = "smpp-connector";
  private static final String CONNECTOR_SA_TAG = "source-address";
  private static final String CONNECTOR_ON_ERROR_TAG = "on-error-connector-name";

  private static final String MAPPING_TAG = "connector-mapping";
  private static final String MAPPING_CONDITIONG_TAG = "condition";
  private static final String MAPPING_OPERATOR_TAG = "operator-name";
  private static final String MAPPING_CONNECTOR_TAG = "connector-name";

  private static final String DEFAULT_TAG = "connector-default";
  private static final String DEFAULT_CONN_NAME_TAG = "connector-name";

  // condition -> connectors by destination address masks
  private Map<String, ConditionTrees> condTreesMap = new HashMap<String, ConditionTrees>();
  /**
   * Non-null once a reload has succeeded, because validation rejects a missing or unknown default
   * connector name.
   */
  private Connector defConnector;
  private final File file;
  private final SMPPTransceiver transceiver;

  /**
   * The first reload runs here, so an invalid config makes construction fail with
   * ConnectorsMappingException rather than leaving an empty mapping.
   */
  public ConnectorsMapping(File file, SMPPTransceiver transceiver) throws ConnectorsMappingException {
    if (file == null || transceiver == null) throw new IllegalArgumentException("Some arguments are null");
    if (!file.exists()) throw new ConnectorsMappingException("File with connector's mapping not found: " + file.getAbsolutePath());

    this.file = file;
    this.transceiver = transceiver;
    reload();
  }

  /**
   * Uses the null condition, which matches mappings written without a condition tag, since those
   * are grouped under the HashMap's null key.
   */
  public OutgoingObject createOutgoingObject(OutgoingObject object) throws ConnectorsMappingException {
    return createOutgoingObject(object, null);
  }

  /**
   * Returns original untouched when the message already names a non-blank connection. Otherwise it
   * sets the connection name on the shared Message and returns a wrapper that delegates to
   * original.
   */
  public OutgoingObject createOutgoingObject(final OutgoingObject original, String condition) throws ConnectorsMappingException {
    if (original == null) throw new IllegalArgumentException("Some arguments are null");
    final Message message = original.getMessage();
    // Captured before a connector may fill in a source address, so reschedule can restore the
    // caller's own value instead of keeping the previous connector's address.
    final String originalAdress = message.getSourceAddress();
    if (message.getConnectionName() != null && !message.getConnectionName().trim().equals("")) return original;

    // A condition with no mappings yields null here and falls straight through to defConnector.
    ConditionTrees trees = condTreesMap.get(condition);
    // Lookup order is masks of named operators, then masks of the default operator, then the
    // default connector. For example, if both trees match the destination, the named operator's
    // connector is used and defTree is not consulted.
    final Connector connector = trees != null
        ? (trees.tree.get(message.getDestinationAddress()) != null
        ? trees.tree.get(message.getDestinationAddress())
        : (trees.defTree.get(message.getDestinationAddress()) != null
        ? trees.defTree.get(message.getDestinationAddress())
        : defConnector))
        : defConnector;

    message.setConnectionName(connector.smppConnName);
    // Only a missing source address is filled in; an address already on the message is kept.
    if (message.getSourceAddress() == null && connector.sourceAddress != null)
      message.setSourceAddress(connector.sourceAddress);

    return new OutgoingObject() {
      // Current position in the fallback chain, advanced by each successful reschedule.
      private Connector conn = connector;
      private final String oa = originalAdress;

      // The original handler sees the error only when no further connector takes the message.
      protected void handleSendError() {
        if (!reschedule())
          original.handleSendError();
      }

      protected void handleResponse(PDU pdu) {
        // A response with status class 2 triggers the fallback; any other response, or a failed
        // reschedule, goes to the original handler.
        if (pdu.getStatusClass() == 2 && reschedule()) {
          return;
        }
        original.handleResponse(pdu);
      }

      // Switches to the "on error" connector and puts the message back to the queue
      private boolean reschedule() {
        // Validation rejects self-links and circles, so each chain ends and repeated failures stop
        // rescheduling. For a chain A->B->C, the first failure moves to B and the second to C. The
        // third finds no onError, logs and returns false.
        if (conn.onError != null) try {
          conn = conn.onError;
          original.getMessage().setConnectionName(conn.smppConnName);
          // Resets the inherited repeatNumber to 0 before the message is handed to the next
          // connector.
          repeatNumber = 0;
          // This mirrors the initial fill-in: the new connector's address applies only when the
          // caller supplied none. Otherwise oa is restored, even when it is null, so an address
          // stamped by the previous connector is dropped.
          if (oa == null && conn.sourceAddress != null)
            original.getMessage().setSourceAddress(conn.sourceAddress);
          else
            original.getMessage().setSourceAddress(oa);
          // The wrapper itself is queued, so a later failure re-enters this method with conn
          // already advanced.
          transceiver.getOutQueue().offer(this);
          return true;
        } catch (ShutdownedException e) {
          log.error(e, e);
          return false;
        }
        else {
          log.error("Error to send message: " + "perm_error"
              + ", da=" + original.getMessage().getDestinationAddress()
              + " oa=" + original.getMessage().getSourceAddress()
              + " text=" + original.getMessage().getMessageString());
          return false;
        }
      }

      // Both accessors delegate, so connector and address changes land on the same Message the
      // caller holds.
      public Message getMessage() {
        return original.getMessage();
      }

      public void setMessage(Message message) {
        original.setMessage(message);
      }
    };
  }

  /**
   * Builds everything into a new TempConnectorsMapping without touching the live fields.
   */
  private TempConnectorsMapping _initTrees(File file, SMPPTransceiver trc) throws ConnectorsMappingException {
    try {
      TempConnectorsMapping tempConnMapping = new TempConnectorsMapping();
      Map<String, Operator> operators = new HashMap<String, Operator>();
      Map<String, Connector> connectors = new HashMap<String, Connector>();
      Collection<Mapping> mappings = new LinkedList<Mapping>();
      String defConnName = null;
      Operator defOperator = null;

      DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
      // The config needs no external entities or DTDs
      docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
      Document doc = docBuilder.parse(file);
      Node root = doc.getDocumentElement();

      NodeList list = root.getChildNodes();

      // Only direct element children of the root are read, and unknown tags are ignored. A
      // repeated operator or connector name replaces the earlier entry, and a later
      // connector-default replaces an earlier one.
      for (int i = 0; i < list.getLength(); i++) {
        Node node = list.item(i);
        if (node.getNodeType() == Node.ELEMENT_NODE && ((Element) node).getTagName().equals(OPERATOR_TAG)) {
          Operator operator = new Operator();
          parseOperator(node, operator);
          operators.put(operator.name, operator);
          if (log.isDebugEnabled())
            log.debug("Created operator: " + operator);
        } else if (node.getNodeType() == Node.ELEMENT_NODE && ((Element) node).getTagName().equals(CONNECTOR_TAG)) {
          Connector connector = new Connector();
          parseConnector(node, connector);
          connectors.put(connector.name, connector);
          if (log.isDebugEnabled()) log.debug("Created connector: " + connector);
        } else if (node.getNodeType() == Node.ELEMENT_NODE && ((Element) node).getTagName().equals(MAPPING_TAG)) {
          Mapping mapping = new Mapping();
          parseMapping(node, mapping);
          mappings.add(mapping);
          if (log.isDebugEnabled()) log.debug("Created mapping: " + mapping);
        } else if (node.getNodeType() == Node.ELEMENT_NODE && ((Element) node).getTagName().equals(DEFAULT_TAG)) {
          defConnName = parseDefault(node);
          if (log.isDebugEnabled()) log.debug("Default connector's name: " + defConnName);
        } else if (node.getNodeType() == Node.ELEMENT_NODE && ((Element) node).getTagName().equals(OPERATOR_DEFAULT_TAG)) {
          // Unlike connector-default, a second operator-default section is rejected.
          if (defOperator != null)
            throw new ConnectorsMappingException("Config must contain only one section '" + OPERATOR_DEFAULT_TAG + "'");
          Operator operator = new Operator();
          parseOperator(node, operator);
          defOperator = operator;
          if (log.isDebugEnabled())
            log.debug("Created operator: " + operator);
        }
      }

      // Validation runs before any tree is built, so the lookups below can rely on every
      // referenced name resolving.
      validation(operators, connectors, mappings, defConnName, defOperator, trc);

      // This is non-null because validation checked the name. Afterwards each connector's onError
      // link is resolved; connectors.get(null) gives null for connectors without a fallback,
      // marking the chain's end.
      tempConnMapping.defTemp = connectors.get(defConnName);

      // Resolve every "on error" link so that fallback chains go past the first step
      for (Connector connector : connectors.values())
        connector.onError = connectors.get(connector.onErrorName);

      // Mappings are grouped by their exact condition text. An empty condition tag gives the key
      // "", which is distinct from the null key used when the tag is absent.
      for (Mapping mapping : mappings) {
        String condition = mapping.condition;
        ConditionTrees trees = tempConnMapping.condTreesMapTmp.get(condition);
        if (trees == null) {
          trees = new ConditionTrees();
          tempConnMapping.condTreesMapTmp.put(condition, trees);
        }
        Operator operator = null;
        TemplatesRadixTree<Connector> tree;
        // A mapping naming the default operator puts its masks into defTree, which is searched
        // second. This check comes first, so the default operator wins if a regular operator
        // shares its name.
        if (defOperator != null && mapping.operName.equals(defOperator.name)) {
          operator = defOperator;
          tree = trees.defTree;
        } else {
          operator = operators.get(mapping.operName);
          tree = trees.tree;
        }
        Connector connector = connectors.get(mapping.connName);
        // Each of the operator's masks maps to the same connector; an operator with no masks adds
        // nothing.
        for (String mask : operator.getMasks())
          tree.put(mask, connector);
      }

      return tempConnMapping;
    } catch (IOException e) {
      // Parser failures are wrapped so callers deal with a single checked exception type.
      throw new ConnectorsMappingException(e);
    } catch (SAXException e) {
      throw new ConnectorsMappingException(e);
    } catch (ParserConfigurationException e) {
      throw new ConnectorsMappingException(e);
    }

  }

  /**
   * Throws on the first broken rule. It returns normally only if the default connector, every
   * on-error link, every transport name and every mapping reference resolve, and no on-error
   * circle exists.
   */
  private void validation(Map<String, Operator> operators, Map<String, Connector> connectors,
                          Collection<Mapping> mappings, String defConnector, Operator defOperator,
                          SMPPTransceiver trc) throws ConnectorsMappingException {
    if (defConnector == null || defConnector.trim().equals("")) throw new ConnectorsMappingException("Empty default connector tag");
    if (connectors.get(defConnector) == null) throw new ConnectorsMappingException("Defaul connector doesn't exist with name: " + defConnector);

    // Build a graph of "on error" links to detect circles
    OrientedGraph graph = new OrientedGraph();
    Map<String, GraphVertex> vertices = new HashMap<String, GraphVertex>();
    for (Connector connector : connectors.values()) {
      if (connector.onErrorName != null) {
        if (connectors.get(connector.onErrorName) == null) {
          throw new ConnectorsMappingException("'On error' connector with name=" + connector.onErrorName + " not found for:" + connector);
        }
        if (connector.onErrorName.equals(connector.name)) {
          throw new ConnectorsMappingException("'On error' connector equals primary connector:" + connector);
        }
      }
      // Every declared connector must name a transport known to the transceiver, whether or not
      // any mapping uses it.
      if (!trc.containsConnector(connector.smppConnName)) {
        throw new ConnectorsMappingException("Not found connector in multiplexor with name: " + connector.smppConnName);
      }
      // One vertex per connector name. Links are added in a second pass because a link's target
      // may not have a vertex yet.
      vertices.put(connector.name, new GraphVertex(graph, connector.name));
    }
    for (GraphVertex vertex : vertices.values()) {
      Connector connector = connectors.get(vertex.getValue());
      if (connector.onErrorName != null) {
        graph.addLink(vertex, vertices.get(connector.onErrorName));
      }
    }
    // A circle such as A->B->A would let reschedule keep switching between connectors; one-step
    // self-links were already rejected above.
    if (graph.containsCircles()) {
      Collection<GraphVertex> cir = graph.getFirstCircle();
      StringBuilder builder = new StringBuilder();
      builder.append("Connectors set contains circle: ");
      for (GraphVertex v : cir)
        builder.append("->").append(v.getValue());
      throw new ConnectorsMappingException(builder.substring(0));
    }

    for (Mapping mapping : mappings) {
      String name = mapping.operName;
      String connName = mapping.connName;
      if (connectors.get(connName) == null)
        throw new ConnectorsMappingException("Connector with name=" + connName + " not found for mapping:" + mapping);
      // A mapping may name either a regular operator or the name given to the operator-default
      // section.
      if (operators.get(name) == null && (defOperator == null || !defOperator.name.equals(name))) {
        throw new ConnectorsMappingException("Operator with name=" + name + " not found for mapping:" + mapping);
      }
    }
  }

  /**
   * The last connector-name child wins; a missing or blank value throws.
   */
  private String parseDefault(Node defNode) throws ConnectorsMappingException {
    NodeList list = defNode.getChildNodes();
    String ret = null;
    for (int i = 0; i < list.getLength(); i++) {
      Node nd = list.item(i);
      if (nd.getNodeType() == Node.ELEMENT_NODE && ((Element) nd).getTagName().equals(DEFAULT_CONN_NAME_TAG)) {
        ret = nd.getTextContent().trim();
      }
    }
    if (ret == null || ret.trim().equals("")) throw new ConnectorsMappingException("Empty tag '" + DEFAULT_CONN_NAME_TAG + "' for: " + DEFAULT_TAG);
    return ret;
  }

  private void parseConnector(Node connNode, Connector connector) throws ConnectorsMappingException {
    // DOM getAttribute returns an empty string for an absent attribute, which the equals check
    // catches; errorAttributeNotFound always throws.
    String connName = ((Element) connNode).getAttribute(CONNECTOR_NAME_ATTR);
    if (connName == null || connName.equals("")) { errorAttributeNotFound(CONNECTOR_TAG, CONNECTOR_NAME_ATTR); }
    connector.name = connName;
    NodeList list = connNode.getChildNodes();
    String smppConn = null;
    for (int i = 0; i < list.getLength(); i++) {
      Node nd = list.item(i);
      if (nd.getNodeType() == Node.ELEMENT_NODE && ((Element) nd).getTagName().equals(CONNECTOR_SMPP_TAG)) {
        smppConn = nd.getTextContent().trim();
        connector.smppConnName = smppConn;
      } else if (nd.getNodeType() == Node.ELEMENT_NODE && ((Element) nd).getTagName().equals(CONNECTOR_SA_TAG)) {
        connector.sourceAddress = nd.getTextContent().trim();
      } else if (nd.getNodeType() == Node.ELEMENT_NODE && ((Element) nd).getTagName().equals(CONNECTOR_ON_ERROR_TAG)) {
        String et = nd.getTextContent().trim();
        // A blank on-error name is treated as having no fallback.
        if (!et.equals("")) connector.onErrorName = et;
      }
    }
    // Only smpp-connector is required; source-address and on-error-connector-name are optional.
    if (smppConn == null || smppConn.trim().equals("")) throw new ConnectorsMappingException("Empty tag '" + CONNECTOR_SMPP_TAG + "' for: " + CONNECTOR_TAG);
  }

  private void parseOperator(Node operatorNode, Operator operator) throws ConnectorsMappingException {
    String operName = ((Element) operatorNode).getAttribute(OPERATOR_NAME_ATTR);
    if (operName == null || operName.equals("")) { errorAttributeNotFound(OPERATOR_TAG, OPERATOR_NAME_ATTR); }
    operator.name = operName;

    NodeList list = operatorNode.getChildNodes();
    for (int i = 0; i < list.getLength(); i++) {
      Node nd = list.item(i);
      if (nd.getNodeType() == Node.ELEMENT_NODE && ((Element) nd).getTagName().equals(OPERATOR_MASK_TAG)) {
        operator.addMask(nd.getTextContent().trim());
      }
    }
  }

  /**
   * The condition stays null when its tag is absent, which places the mapping under the
   * null-condition key.
   */
  private void parseMapping(Node mappingNode, Mapping mapping) throws ConnectorsMappingException {

    String conn = null;
    String operator = null;
    NodeList list = mappingNode.getChildNodes();
    for (int i = 0; i < list.getLength(); i++) {
      Node nd = list.item(i);
      if (nd.getNodeType() == Node.ELEMENT_NODE && ((Element) nd).getTagName().equals(MAPPING_CONDITIONG_TAG)) {
        mapping.condition = nd.getTextContent().trim();
      } else if (nd.getNodeType() == Node.ELEMENT_NODE && ((Element) nd).getTagName().equals(MAPPING_CONNECTOR_TAG)) {
        conn = nd.getTextContent().trim();
        mapping.connName = conn;
      } else if (nd.getNodeType() == Node.ELEMENT_NODE && ((Element) nd).getTagName().equals(MAPPING_OPERATOR_TAG)) {
        operator = nd.getTextContent().trim();
        mapping.operName = operator;
      }
    }
    if (conn == null || conn.trim().equals("")) throw new ConnectorsMappingException("Empty tag '" + MAPPING_CONNECTOR_TAG + "' for: " + MAPPING_TAG);
    if (operator == null || operator.trim().equals("")) throw new ConnectorsMappingException("Empty tag '" + MAPPING_OPERATOR_TAG + "' for: " + MAPPING_TAG);
  }

  private void errorAttributeNotFound(String tagName, String attrName) throws ConnectorsMappingException {
    throw new ConnectorsMappingException("Tag's attribute not found with name:" + attrName + " tag:" + tagName);
  }


  /**
   * The live fields are assigned only after _initTrees returns, so any exception leaves the
   * previous mapping in use.
   */
  public void reload() throws ConnectorsMappingException {
    if (log.isDebugEnabled()) log.debug("Try to reload connectors...");
    TempConnectorsMapping tempConnectorsMappings = _initTrees(file, transceiver);
    condTreesMap = tempConnectorsMappings.condTreesMapTmp;
    defConnector = tempConnectorsMappings.defTemp;
    if (log.isDebugEnabled()) log.debug("Reload finished");
  }

  /**
   * Holds one parsed operator section: its name and its destination masks, in file order.
   */
  static class Operator {
    String name;
    Collection<String> masks = new LinkedList<String>();

    Collection<String> getMasks() {
      return masks;
    }

    void addMask(String mask) {
      // Null or empty masks are dropped, so blank mask tags add nothing to the trees.
      if (mask != null && !mask.equals("")) masks.add(mask);
    }

    @Override
    public String toString() {
      return "Operator{" +
          "name='" + name + '\'' +
          ", masks=" + masks +
          '}';
    }
  }

  /**
   * onErrorName comes from the file; onError is the resolved object, linked in _initTrees after
   * validation.
   */
  static class Connector {
    String name;
    String smppConnName;
    String sourceAddress;
    String onErrorName;
    Connector onError;

    @Override
    public String toString() {
      return "Connector{" +
          "name='" + name + '\'' +
          ", smppConnName='" + smppConnName + '\'' +
          ", sourceAddress='" + sourceAddress + '\'' +
          ", onErrorName='" + onErrorName + '\'' +
          '}';
    }
  }

  /**
   * Links an optional condition and an operator name to a connector name, all as raw text from one
   * connector-mapping section.
   */
  static class Mapping {
    String condition;
    String operName;
    String connName;

    @Override
    public String toString() {
      return "Mapping{" +
          "condition='" + condition + '\'' +
          ", operName='" + operName + '\'' +
          ", connName='" + connName + '\'' +
          '}';
    }
  }

  /**
   * Per-condition lookup: tree holds masks of named operators, and defTree holds masks of the
   * default operator, which are searched only when tree has no match.
   */
  private static class ConditionTrees {
    TemplatesRadixTree<Connector> tree = new TemplatesRadixTree<Connector>();
    TemplatesRadixTree<Connector> defTree = new TemplatesRadixTree<Connector>();
  }

  /**
   * Holds a freshly built mapping until reload copies it into the live fields.
   */
  private static class TempConnectorsMapping {
    Map<String, ConditionTrees> condTreesMapTmp = new HashMap<String, ConditionTrees>();
    Connector defTemp;
  }

}
