/*
 * Checks several utilities on small fixed inputs. TemplatesRadixTree lookups pick the template
 * with the most literal characters. OrientedGraph reports a circle as the set of its vertexes.
 * ByteRW writes big-endian with length prefixes. An AbstractState passes events to its sink. The
 * single- and two-port connectors are exercised over loopback sockets, including reconnecting and
 * a failed connect.
 */
package com.torvarix.sme.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torvarix.sme.utils.connector.Connector;
import com.torvarix.sme.utils.connector.DoublePortConnectorImpl;
import com.torvarix.sme.utils.connector.SinglePortConnectorImpl;
import com.torvarix.sme.utils.graph.GraphVertex;
import com.torvarix.sme.utils.graph.OrientedGraph;
import com.torvarix.sme.utils.statemachine.AbstractState;
import com.torvarix.sme.utils.statemachine.AbstractStateMachine;
import com.torvarix.sme.utils.statemachine.Event;
import com.torvarix.sme.utils.statemachine.EventSink;
import com.torvarix.sme.utils.tree.radix.TemplatesRadixTree;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.log4j.Category;
import org.junit.Test;

public class UtilsTest {

  @Test
  public void templatesRadixTreeFindsMostLiteralTemplate() {
    // As the assertions require, '?' matches exactly one character and '*' matches any rest,
    // including none.
    TemplatesRadixTree<String> tree = new TemplatesRadixTree<String>();
    tree.put("7916???????", "mts");
    tree.put("79161??????", "mts1");
    tree.put("7916*", "star");
    tree.put("7*", "any7");
    tree.put("79", "exact");
    tree.put("7903?", "short");

    // "mts1", "mts", "star" and "any7" all match; mts1 wins with five literal digits.
    assertEquals("mts1", tree.get("79161234567"));
    // The fifth digit 2 rules out mts1, leaving mts with four literal digits and eleven
    // characters.
    assertEquals("mts", tree.get("79162234567"));
    // Six characters are too short for the '?' templates, and star beats any7 with a longer
    // literal prefix.
    assertEquals("star", tree.get("791612"));
    assertEquals("star", tree.get("7916"));
    // "7903?" needs one more character, so only any7 fits.
    assertEquals("any7", tree.get("7903"));
    assertEquals("short", tree.get("79031"));
    // The exact template beats "7*".
    assertEquals("exact", tree.get("79"));
    assertNull(tree.get("89161234567"));

    // Putting an existing key replaces its value.
    tree.put("79", "replaced");
    assertEquals("replaced", tree.get("79"));
  }

  @Test
  public void orientedGraphFindsCircles() {
    OrientedGraph graph = new OrientedGraph();
    GraphVertex a = new GraphVertex(graph, "a");
    GraphVertex b = new GraphVertex(graph, "b");
    GraphVertex c = new GraphVertex(graph, "c");
    graph.addLink(a, b);
    graph.addLink(b, c);
    assertFalse(graph.containsCircles());
    assertNull(graph.getFirstCircle());

    graph.addLink(c, b);
    assertTrue(graph.containsCircles());
    // The circle is {b, c}; a only leads into it.
    assertEquals(new HashSet<GraphVertex>(Arrays.asList(b, c)), graph.getFirstCircle());
    // Linking to a vertex of another graph is refused and returns false.
    assertFalse(graph.addLink(a, new GraphVertex(new OrientedGraph(), "other")));

    // x, on the way from circle y-z to circle u-w, is no part of either
    graph = new OrientedGraph();
    GraphVertex x = new GraphVertex(graph, "x");
    GraphVertex y = new GraphVertex(graph, "y");
    GraphVertex z = new GraphVertex(graph, "z");
    GraphVertex u = new GraphVertex(graph, "u");
    GraphVertex w = new GraphVertex(graph, "w");
    graph.addLink(y, z);
    graph.addLink(z, y);
    graph.addLink(u, w);
    graph.addLink(w, u);
    graph.addLink(z, x);
    graph.addLink(x, u);
    // The expected circle is {u, w}; x, which only joins the two circles, is not in it.
    assertEquals(new HashSet<GraphVertex>(Arrays.asList(u, w)), graph.getFirstCircle());

    // vertexes after a removed one keep working
    graph.removeVertex(y);
    // Removing y breaks y-z, and u-w is still found.
    assertEquals(new HashSet<GraphVertex>(Arrays.asList(u, w)), graph.getFirstCircle());
  }

  @Test
  public void byteRWWritesBigEndian() throws Exception {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    // Only the low byte of 0x1ff is written, giving 0xff.
    ByteRW.writeUInt8(os, 0x1ff);
    ByteRW.writeUInt16(os, 0x0102);
    ByteRW.writeUInt32(os, 0x01020304L);
    // -2 as eight bytes is seven 0xff bytes followed by 0xfe.
    ByteRW.writeInt64(os, -2L);
    ByteRW.writeString8(os, "ab");
    assertArrayEquals(new byte[] {(byte) 0xff, 1, 2, 1, 2, 3, 4, -1, -1, -1, -1, -1, -1, -1, -2, 2, 'a', 'b'}, os.toByteArray());

    // the length prefix counts the bytes written, not the characters
    os.reset();
    ByteRW.writeString16(os, "\u00e9");
    // getBytes uses the platform charset, so the expected length is computed the same way rather
    // than fixed.
    byte[] e = "\u00e9".getBytes();
    // Index 1 is the low byte of the big-endian 16-bit length.
    assertEquals(e.length, os.toByteArray()[1]);
    assertEquals(2 + e.length, os.size());
  }

  @Test
  public void stateCastsEventsToItsMachine() {
    final StringBuilder trace = new StringBuilder();
    AbstractStateMachine machine = new AbstractStateMachine() {
      public void castEvent(Event event) {
        trace.append(event);
      }
    };
    // The machine is the state's sink, so fire reaches castEvent, which records "moved".
    new EventSource(machine).fire(new Event() {
      public String toString() {
        return "moved";
      }
    });
    assertEquals("moved", trace.toString());
  }

  private static class EventSource extends AbstractState {
    EventSource(EventSink sink) {
      super(sink);
    }

    void fire(Event event) {
      getEventSink().castEvent(event);
    }
  }

  @Test
  public void connectorsCarryBytesBothWays() throws Exception {
    ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("localhost"));
    SinglePortConnectorImpl single = new SinglePortConnectorImpl("localhost", server.getLocalPort(), null);
    single.connect();
    try {
      roundTrip(single, server.accept());
    } finally {
      single.disconnect();
    }
    // disconnect leaves the connector not connected.
    assertFalse(single.isConnected());

    ServerSocket free = new ServerSocket(0);
    int incomingPort = free.getLocalPort();
    free.close();
    // Writes go out over the connection to server, and reads come from whichever peer connects in
    // on incomingPort, as the asserts show.
    DoublePortConnectorImpl twoPorts = new DoublePortConnectorImpl("localhost", server.getLocalPort(), incomingPort,
        Category.getInstance(UtilsTest.class));
    twoPorts.connect();
    try {
      Socket outgoingPeer = server.accept();
      // Retried because the incoming listener may not be open yet when connect returns.
      Socket incomingPeer = connectWithRetry(incomingPort);
      twoPorts.getOutputStream().write('x');
      twoPorts.getOutputStream().flush();
      assertEquals('x', outgoingPeer.getInputStream().read());
      incomingPeer.getOutputStream().write('y');
      assertEquals('y', twoPorts.getInputStream().read());

      // connected again after a disconnect, it takes incoming connections again
      twoPorts.disconnect();
      // After a reconnect the incoming port takes connections again.
      twoPorts.connect();
      outgoingPeer = server.accept();
      incomingPeer = connectWithRetry(incomingPort);
      incomingPeer.getOutputStream().write('z');
      assertEquals('z', twoPorts.getInputStream().read());

      // a failed connect leaves the incoming port closed
      twoPorts.disconnect();
      // With server closed, the outgoing connection must fail.
      server.close();
      try {
        twoPorts.connect();
        fail("connected with no peer");
      } catch (IOException ex) {
      }
      // Gives 300 ms for the incoming listener to close.
      Thread.sleep(300);
      try {
        new Socket("localhost", incomingPort).close();
        fail("incoming port still open");
      } catch (IOException ex) {
      }
    } finally {
      // These repeat the closes in case an assertion failed earlier; closing an already closed
      // ServerSocket has no effect.
      twoPorts.disconnect();
      server.close();
    }
  }

  private static void roundTrip(Connector connector, Socket peer) throws Exception {
    connector.getOutputStream().write('x');
    // Flushed in case the output stream buffers.
    connector.getOutputStream().flush();
    assertEquals('x', peer.getInputStream().read());
    peer.getOutputStream().write('y');
    InputStream in = connector.getInputStream();
    assertEquals('y', in.read());
  }

  private static Socket connectWithRetry(int port) throws Exception {
    // Makes up to 52 attempts (i from 0 to 51), 100 ms apart, then rethrows the last failure.
    for (int i = 0; ; i++) {
      try {
        return new Socket("localhost", port);
      } catch (java.io.IOException e) {
        if (i > 50) throw e;
        Thread.sleep(100);
      }
    }
  }
}
