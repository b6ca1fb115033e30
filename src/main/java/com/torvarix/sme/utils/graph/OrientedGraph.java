package com.torvarix.sme.utils.graph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Oriented graph.
 */
public class OrientedGraph extends Graph {


  public OrientedGraph() {
  }

  /**
   * Add link from 'from' vertex to 'to' vertex.
   *
   * @param from - from vertex.
   * @param to   - to vertex.
   * @return true if link added successfully.
   */
  public boolean addLink(GraphVertex from, GraphVertex to) {
    // Both ends must belong to this graph, otherwise nothing changes. A link from a vertex to
    // itself is allowed and forms a one-vertex circle.
    if (containsVertex(from) && containsVertex(to)) {
      from.addOutgoingVertex(to);
      to.addIncomingVertex(from);
      return true;
    }
    return false;
  }

  /**
   * Construct graph matrix from graph vertexes.
   * @return matrix.
   */
  private int[][] constructGraphMatrix() {
    // Adjacency matrix: matrix[i][j] is 1 when vertex i links to vertex j.
    int[][] matrix = new int[vertexes.size()][vertexes.size()];
    for (int i=0;i<matrix.length;i++) {
      for (int j=0;j<matrix.length;j++) {
        matrix[i][j] = 0;
      }
    }
    GraphVertex v1 = null;
    GraphVertex v2 = null;
    for (final Iterator iter1 = vertexes.iterator(); iter1.hasNext();) {
      v1 = (GraphVertex)iter1.next();
      for (final Iterator iter2 = v1.getOutgoingVertexes().iterator(); iter2.hasNext();) {
        v2 = (GraphVertex)iter2.next();
        // A duplicated link still gives a single 1.
        matrix[v1.getIndex()][v2.getIndex()] = 1;
      }
    }
    return matrix;
  }

  /**
   * Remove vertexes wich are not in any circle.
   *
   * @param matrix - graph matrix
   * @return removed vertexes.
   */
  private Collection removeNonCircleVertexes(int[][] matrix) {
    // A vertex on a circle has both an incoming and an outgoing link among vertexes on that
    // circle, so vertexes lacking either are stripped. Their row and column are set to -1 so the >
    // 0 tests skip them. For 0→1, 1→2, 2→1 this removes {0}.
    Set removedVertexes = new HashSet();
    boolean removed = true;
    // Repeats until a pass removes nothing, because removing one vertex can take away another
    // vertex's last link.
    while (removed) {
      removed = false;
      //remove vertex without incoming, outgoing or both vertexes

      for (int i=0;i<matrix.length;i++) {
        if (!removedVertexes.contains(new Integer(i))) {
          //remove vertex without incoming, outgoing or both vertexes;
          boolean foundIn = false;
          boolean foundOut = false;
          // Stops scanning once both an incoming and an outgoing link are found.
          for (int j=0;j<matrix.length && (!foundIn || !foundOut);j++) {
            foundOut = foundOut || matrix[i][j] > 0;
            foundIn = foundIn || matrix[j][i] > 0;
          }
          if (!foundIn || !foundOut) {
            removed = true;
            removedVertexes.add(new Integer(i));
            for (int j=0;j<matrix.length;j++) {
              matrix[i][j] = -1;
              matrix[j][i] = -1;
            }
          }
        }
      }
    }
    return removedVertexes;
  }

  /**
   * Check is circles exists in graph.
   * @return true if circles exists in graph.
   */
  public boolean containsCircles() {
    int[][] matrix = constructGraphMatrix();
    // Any surviving vertex means a circle exists; an empty graph gives false.
    return removeNonCircleVertexes(matrix).size()!=vertexes.size();
  }

  /**
   * Get first circle in graph or null
   * @return circle.
   */
  public Collection getFirstCircle() {
    int[][] matrix = constructGraphMatrix();
    Collection removedVertexes = removeNonCircleVertexes(matrix);
    if (removedVertexes.size() == vertexes.size())
      return null;
    //find valid vertex
    List path = new ArrayList();
    Collection result = new HashSet();
    // Starts from the lowest-index vertex that survived. That vertex may lie on a path between
    // circles, so the circle is the part of the path from the vertex it came back to.
    for (int i=0;i<matrix.length;i++) {
      if (!removedVertexes.contains(new Integer(i))) {
        //find circle
        GraphVertex vertex = (GraphVertex)vertexes.get(i);
        GraphVertex start = findCircle(vertex, matrix, path);
        result.addAll(path.subList(path.indexOf(start), path.size()));
        break;
      }
    }
    return result;
  }

  /**
   * Follows only the first surviving outgoing link from each vertex and collects every vertex
   * visited in order; it stops on reaching a vertex already collected, and returns that vertex.
   * Recursion depth can reach the number of vertexes.
   */
  private GraphVertex findCircle(GraphVertex currentVertex, int[][] matrix, List circle){
    circle.add(currentVertex);
    for (int j=0;j<matrix[currentVertex.getIndex()].length;j++) {
      if (matrix[currentVertex.getIndex()][j] > 0) {
        final GraphVertex nextVertex = (GraphVertex)vertexes.get(j);
        if (!circle.contains(nextVertex))
          return findCircle(nextVertex, matrix, circle);
        return nextVertex;
      }
    }
    return null;
  }
}
