package com.torvarix.sme.utils.connector;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Link that supplies one stream for incoming and one for outgoing messages; the shown
 * implementations throw IOException for either stream before connect().
 */
public interface Connector {

  /**
   * Return incoming messages stream
   * @return incoming messages stream.
   * @throws IOException
   */
  public InputStream getInputStream() throws IOException;
  /**
   * Return outgoing messages stream.
   * @return outgoing messages stream.
   * @throws IOException
   */
  public OutputStream getOutputStream() throws IOException;
  /**
   * disconnect connector.
   */
  public void disconnect();
  /**
   * Connect connector.
   * @throws IOException
   */
  public void connect() throws IOException;
}
