package com.torvarix.sme.utils.graph;

import java.util.ArrayList;

/**
 * Graph vertex class.
 */
public class GraphVertex {

  /** Vertex value*/
  private Object value;
  /** Graph the vertex belongs to. */
  private final Graph graph;
  /** incoming vertexes*/
  private ArrayList incomingVertexes = new ArrayList();
  /** outgoing vertexes.*/
  private ArrayList outgoingVertexes = new ArrayList();

  private int index;

  public GraphVertex(Graph graph) {
    this(graph, null);
  }
  public GraphVertex(Graph graph, Object value) {
    this.graph = graph;
    this.setValue(value);
    // Each vertex registers with its graph when it is built, which assigns its index; a null graph
    // throws NullPointerException.
    graph.addVertex(this);
  }

  /**
   *  Set up vertex value.
   * @param value vertex value.
   */
  public void setValue(Object value) {
    this.value = value;
  }
  /**
   *  Get vertex value.
   * @return vertex value.
   */
  public Object getValue() {
    return value;
  }

  /**
   * Get incoming vertexes.
   * @return incoming vertexes.
   */
  ArrayList getIncomingVertexes() {
    // Returns the live list, not a copy; changes made through it change the vertex.
    return incomingVertexes;
  }

  /**
   * Check is incoming vertexes exist.
   * @return true if incoming vertexes exist.
   */
  boolean containsIncomingVertexes() {
    return incomingVertexes.size() > 0;
  }

  /**
   * Add incoming vertex.
   * @param vertex vertex to add.
   */
  void addIncomingVertex(GraphVertex vertex) {
    // Duplicates are not checked, so adding the same link twice stores it twice.
    incomingVertexes.add(vertex);
  }

  /**
   * Remove incoming vertex.
   * @param vertex vertex to remove.
   * @return true if vertex successfully removed.
   */
  boolean removeIncomingVertex(GraphVertex vertex) {
    // ArrayList.remove(Object) removes only the first occurrence, so a link added twice leaves one
    // entry.
    return incomingVertexes.remove(vertex);
  }

  /**
   * Get outgoing vertexes.
   * @return outgoing vertexes.
   */
  ArrayList getOutgoingVertexes() {
    // Returns the live list; OrientedGraph iterates it directly to build its matrix.
    return outgoingVertexes;
  }

  /**
   * Check is outgoing vertexes exist.
   * @return true if outgoing vertexes exist.
   */
  boolean containsOutgoingVertexes() {
    return outgoingVertexes.size() > 0;
  }

  /**
   * Add outgoing vertex.
   * @param vertex vertex to add.
   */
  void addOutgoingVertex(GraphVertex vertex) {
    outgoingVertexes.add(vertex);
  }

  /**
   * Remove outgoing vertex.
   * @param vertex vertex to remove.
   * @return true if vertex successfully removed.
   */
  boolean removeOutgoingVertex(GraphVertex vertex) {
    return outgoingVertexes.remove(vertex);
  }

  /**
   * Get vertex graph.
   *
   * @return vertex graph
   */
  public Graph getGraph() {
    return graph;
  }

  /**
   * Set only by Graph.addVertex to the vertex's list position.
   */
  void setIndex(int index) {
   this.index = index;
  }
  int getIndex() {
    return index;
  }
}
