/*
 * Connects one TCP socket to a host and port and hands out its streams. connect() builds the
 * socket through connectSocket(), which retries with pauses between tries, and sets the connected
 * flag only after a try succeeds. The stream getters refuse to work until then. disconnect()
 * closes the socket and clears the flag. The getters and the private socket helpers are
 * synchronized on the instance, so none of them run at the same time.
 */
package com.torvarix.sme.utils.connector;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.log4j.Category;

/**
 * SinglePortConnectorImpl class.
 * Singl-port connector implementation.
 */
public final class SinglePortConnectorImpl implements Connector {

  private final Category log;
  /** host name*/
  private final String host;
  /** port*/
  private final int port;
  /** Socket instance*/
  private Socket socket = null;
  /** Set up connection timeout*/
  private int reconnectTimeout = 10 * 1000; // 10 secs
  /** set up connection retries count on fail*/
  private int maxReconnectRetries = 1;

  private boolean connected = false;

  /**
   * Constructor
   *
   * @param host - connection host name
   * @param port - connection port
   */
  public SinglePortConnectorImpl(String host, int port, Category log) {
    this.host = host;
    this.port = port;
    // A null log falls back to a category for this class, so later log calls always have a target.
    this.log = log != null ? log : Category.getInstance(SinglePortConnectorImpl.class);
  }

  public synchronized InputStream getInputStream() throws IOException {
    if (!isConnected())
      throw new IOException("Connector is not connected.");
    try {
      return socket.getInputStream();
    } catch (IOException e) {
      log.error("Can't create socket input stream", e);
      // The caught exception is rethrown as a new IOException carrying only its message; the full
      // exception is logged just above.
      throw new IOException(e.getMessage());
    }
  }

  public synchronized OutputStream getOutputStream() throws IOException {
    if (!isConnected())
      throw new IOException("Connector is not connected.");
    try {
      return socket.getOutputStream();
    } catch (IOException e) {
      log.error("Can't create socket output stream", e);
      throw new IOException(e.getMessage());
    }
  }

  public void disconnect() {

    if (!isConnected())
      return;

    log.warn("Single port connector disconnecting...");
    log.warn("Close connections");
    closeSocket();
    // The flag is cleared even if closing failed, because closeSocket() only logs that error.
    connected = false;
    log.warn("Single port connector disconnected.");
  }

  public void connect() throws IOException {
    if (isConnected())
      return;

    log.warn("Single port connector connecting...");
    log.warn("Connect socket...");
    connectSocket();
    // Reached only when connectSocket() returns; if every try fails its IOException propagates and
    // the connector stays disconnected.
    connected = true;
    log.warn("Single port connector connected");
  }

  /**
   * Close socket.
   */
  private synchronized void closeSocket() {
    try {
      if (socket!=null) {
        log.error("Close socket");
        socket.close();
        socket = null;
      }
    } catch (IOException e) {
      log.error("Can't close socket",e);
    }
  }

  /**
   *  Create socket connection.
   */
  private synchronized void connectSocket() throws IOException {
    final Object lock = new Object();

    // Makes getMaxReconnectRetries() tries; with 3 tries and a 10000 ms timeout there are two
    // pauses of 10 s, and none after the last try.
    for (int i = getMaxReconnectRetries()  ; i > 0; i--) {
      try {
        // Try to connect
        log.debug("Connecting to host " + getHost() + " port " + getPort() + "...");
        socket = new Socket();
        socket.connect(new InetSocketAddress(getHost(), getPort()));
        log.debug("Connection created successfully");
        return;
      } catch (IOException e) {
        log.error("SinglePortConnectorImpl refused",e);
        socket.close();
        socket = null;
      }

      if (i>1) { // if there will be iteration again
        //timeout to reconnect
        synchronized (lock) {
          try {
            lock.wait(getReconnectTimeout());
          } catch (InterruptedException ex) {
            log.error("Interrupted",ex);
          }
        }
      }
    }
    // Reached only after every try failed.
    throw new IOException("Could not connect.");
  }

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }

  public int getReconnectTimeout() {
    return reconnectTimeout;
  }

  public void setReconnectTimeout(int reconnectTimeout){
    // Values of zero or less are ignored, keeping the previous timeout.
    if (reconnectTimeout > 0)
      this.reconnectTimeout = reconnectTimeout;
  }

  public int getMaxReconnectRetries() {
    return maxReconnectRetries;
  }

  public void setMaxReconnectRetries(int maxReconnectRetries) {
    // Zero or negative counts are ignored, so connectSocket() always makes at least one try.
    if (maxReconnectRetries >0 )
      this.maxReconnectRetries = maxReconnectRetries;
  }

  public boolean isConnected() {
    return connected;
  }
}
