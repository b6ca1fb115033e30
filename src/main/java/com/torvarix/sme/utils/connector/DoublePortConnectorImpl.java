package com.torvarix.sme.utils.connector;

import com.torvarix.sme.utils.worker.IterativeWorker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Category;

/**
 * Two sockets: an outgoing one this class opens to host:outgoingPort, and an incoming one a
 * background waiter accepts on the local incomingPort.
 */
public class DoublePortConnectorImpl implements Connector {

  private final Category log;
  /** host name*/
  private final String host;
  /** outgoing messages port */
  private final int outgoingPort;
  /** incoming messages port */
  private final int incomingPort;
  /** Set up connection timeout*/
  private int reconnectTimeout = 10 * 1000; // 10 secs
  /** set up connection retries count on fail*/
  private int maxReconnectRetries = 1;

  /** Incoming connections wait monitor*/
  private final Object incomingConnectionMonitor = new Object();
  /** Incoming connections wait thread.*/
  private final IncomingConnectionsWaiter incomingConnectionsWaiter;

  /** Outgoing socket instance*/
  private Socket outgoingMessagesSocket = null;
  /** Incoming socket instance*/
  private Socket incomingMessagesSocket = null;

  /** true if connector is connected*/
  private boolean connected = false;


  /**
   * Throws IOException because the waiter creates its ServerSocket here; the port is bound later,
   * when the waiter starts.
   */
  public DoublePortConnectorImpl(String host, int outgoingPort, int incomingPort, Category log) throws IOException {
    this.host = host;
    this.outgoingPort = outgoingPort;
    this.incomingPort = incomingPort;
    this.log = log;
    this.incomingConnectionsWaiter = new IncomingConnectionsWaiter();
  }

  public boolean isConnected() {
    return connected;
  }

  public InputStream getInputStream() throws IOException {
    if (!isConnected())
      throw new IOException("Connector is not connected");

    try {
      // If socket is not created, wait for its creation; checked under the monitor and after each
      // wake-up, so a connection accepted just before the wait is not missed.
      synchronized (incomingConnectionMonitor) {
        try {
          // If interrupted, execution goes on; a still-null socket then throws
          // NullPointerException, which the catch below turns into IOException.
          while (incomingMessagesSocket == null)
            incomingConnectionMonitor.wait();
        } catch (InterruptedException e) {
          log.error("Interrupted when getting incoming connection", e);
        }
      }
      return incomingMessagesSocket.getInputStream();
    } catch (Throwable e) {
      log.error("Can't get socket output stream", e);
      // The waiter stores a newly accepted socket only while this field is null, so clearing it
      // lets the next connection take its place.
      incomingMessagesSocket = null;
      throw new IOException(e.getMessage());
    }
  }

  public OutputStream getOutputStream() throws IOException {
    if (!isConnected())
      throw new IOException("Connector is not connected");

    try {
      return outgoingMessagesSocket.getOutputStream();
    } catch (Throwable e) {
      log.error("Can't get socket output stream", e);
      // Nothing reopens the socket here, so later calls also end in IOException.
      outgoingMessagesSocket = null;
      throw new IOException(e.getMessage());
    }
  }

  public void disconnect() {
    if (!isConnected())
      return;

    log.warn("Disconnect thrown!");

    log.warn("Stop incoming connections waiter...");
    // The waiter is stopped before close() so it does not store a new incoming socket after the
    // sockets are cleared.
    incomingConnectionsWaiter.stop();
    log.warn("Close connections!");
    // Cleared before closing so stream getters reject callers at once.
    connected = false;
    close();
    log.warn("Double port connector disconnected");
  }

  public void connect() throws IOException {
    if (isConnected())
      return;

    log.warn("Double port connector connecting...");

    // start incoming connections waiter; a disconnect closed its server socket, so it gets a new one
    if (incomingConnectionsWaiter.serverSocket.isClosed())
      incomingConnectionsWaiter.serverSocket = new ServerSocket();
    incomingConnectionsWaiter.start();
    // Connect outgoing socket
    try {
      connectOutgoingMessagesSocket();
    } catch (IOException e) {
      incomingConnectionsWaiter.stop();
      throw e;
    }

    // Reached only if the outgoing socket connected; on failure the IOException propagates with
    // connected still false and the waiter stopped.
    connected = true;
    log.warn("Double port connector connected.");
  }

  /**
   * Close outgoing and incoming socket.
   */
  private synchronized void close() {
    try {
      if (outgoingMessagesSocket!=null) {
        log.error("Close outgoing socket");
        outgoingMessagesSocket.close();
        outgoingMessagesSocket = null;
      }
      if (incomingMessagesSocket!=null) {
        log.error("Close incoming socket");
        incomingMessagesSocket.close();
        incomingMessagesSocket = null;
      }
    } catch (IOException e) {
      log.error("Can't close socket",e);
    }
  }

  /**
   * Connect outgoing socket
   * @throws IOException
   */
  private synchronized void connectOutgoingMessagesSocket() throws IOException {

    // A local object that no other thread can notify, so wait() below is just a pause of
    // reconnectTimeout.
    final Object lock = new Object();

    // Makes maxReconnectRetries attempts with a pause between them, e.g. 3 retries and 10 s give 3
    // attempts and 20 s of pauses. The setter accepts any value, so 0 or less throws at once.
    for (int i=getMaxReconnectRetries();i>0;i--) {
      try {
        // Try to connect
        log.debug("Connecting to host " + getHost() + " port " + getOutgoingPort() + "...");
        outgoingMessagesSocket = new Socket();
        outgoingMessagesSocket.connect(new InetSocketAddress(getHost(), getOutgoingPort()));
        log.debug("Outgoing connection created successfully");
        return;
      } catch (IOException e) {
        log.error("Outgoing connection refused",e);
        outgoingMessagesSocket = null;
      }

      if (i>1) { // if there will be iteration again
        //timeout to reconnect
        synchronized (lock) {
          try {
            // A timeout of 0 waits with no limit and a negative one throws
            // IllegalArgumentException; this class's setter does not reject them.
            lock.wait(getReconnectTimeout());
          } catch (InterruptedException ex) {
            // An interrupt only shortens the pause; retrying continues.
            log.error("Interrupted",ex);
          }
        }
      }
    }

    throw new IOException("Could not connect socket");
  }

  public String getHost() {
    return host;
  }

  public int getOutgoingPort() {
    return outgoingPort;
  }

  public int getIncomingPort() {
    return incomingPort;
  }

  public int getReconnectTimeout() {
    return reconnectTimeout;
  }

  public void setReconnectTimeout(int reconnectTimeout) {
    this.reconnectTimeout = reconnectTimeout;
  }

  public int getMaxReconnectRetries() {
    return maxReconnectRetries;
  }

  public void setMaxReconnectRetries(int maxReconnectRetries) {
    this.maxReconnectRetries = maxReconnectRetries;
  }

  /**
   * Class to wait in loop for incoming connections
   */
  private class IncomingConnectionsWaiter extends IterativeWorker {

    /**
     * Created unbound, and again by connect once a stop has closed it; init() binds it.
     */
    private ServerSocket serverSocket = new ServerSocket();
    
    public IncomingConnectionsWaiter() throws IOException {
      super(log);
    }
    /**
     * Bind failures are only logged; accept() then throws on each iteration and is logged there.
     */
    protected void init() {
      try {
        if (!serverSocket.isBound())
          serverSocket.bind(new InetSocketAddress(getIncomingPort()));
      } catch (IOException e) {
        log.error(e);
      }
    }

    public void iterativeWork() {
      try {
        log.debug("Waiting for incoming connection on port " + getIncomingPort());
        final Socket s = serverSocket.accept(); // wait for incoming connection
        log.debug("Incoming connection created successfully");
        // A connection accepted while one is already held is closed.
        if (incomingMessagesSocket==null) { // Use only front socket
          incomingMessagesSocket = s;
          synchronized (incomingConnectionMonitor) {
            // Wakes every caller blocked in getInputStream().
            incomingConnectionMonitor.notifyAll();
          }
        } else
          s.close();
      } catch (Throwable e) {
        log.error("Error occured while waiting and handling incoming connection",e);
      }
    }
    /**
     * Closing the server socket makes a blocked accept() throw, so the waiter does not stay
     * blocked.
     */
    protected void stopCurrentWork() {
      try {
        serverSocket.close();
      } catch (IOException e) {
        log.error(e);
      }
    }
  }
}
