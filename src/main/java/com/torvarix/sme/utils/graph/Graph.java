package com.torvarix.sme.utils.graph;

import java.util.ArrayList;

/**
 * Graph abstract class.
 */
public abstract class Graph {

  /** Vertexes*/
  protected final ArrayList vertexes = new ArrayList();

  public Graph() {
  }

  /**
   * Add link from 'from' vertex to 'to' vertex.
   * @param from - from vertex.
   * @param to - to vertex.
   * @return true if link added successfully.
   */
  public abstract boolean addLink(GraphVertex from, GraphVertex to);

  /**
   * Return true if gragh contains vertex.
   * @param vertex - checked vertex.
   * @return true if gragh contains vertex.
   */
  public boolean containsVertex(GraphVertex vertex) {
    // Membership is fixed by the graph passed to the vertex constructor, not by presence in the
    // list, so a vertex still passes after removeVertex().
    return vertex.getGraph() == this;
  }
  /**
   * Add vertex.
   * @param vertex vertex to add.
   */
  void addVertex(GraphVertex vertex) {
    // The index equals the list position; OrientedGraph uses it as the vertex's matrix row and
    // column.
    vertex.setIndex(vertexes.size());
    vertexes.add(vertex);
  }

  /**
   * Remove specified vertex from graph.
   *
   * @param vertex -vertex to remove.
   */
  public void removeVertex(GraphVertex vertex) {
    // Drops links to the vertex from every vertex in both directions before taking it out of the
    // list; the vertexes after it then move down one index, to match their list positions.
    GraphVertex v = null;
    for (int i=0;i<vertexes.size();i++) {
      v = (GraphVertex)vertexes.get(i);
      v.removeIncomingVertex(vertex);
      v.removeOutgoingVertex(vertex);
    }
    vertexes.remove(vertex);
    for (int i=0;i<vertexes.size();i++)
      ((GraphVertex)vertexes.get(i)).setIndex(i);
  }
}
