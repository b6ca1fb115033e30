package com.torvarix.sme.smpp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import smsc.Smsc;

/**
 * A stand-in SMSC on a free loopback port whose printed lines the test reads.
 */
public class SmscTestSupport {

  public final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<String>();
  public final Smsc smsc;
  public final int port;

  public SmscTestSupport(String... prefixStatuses) throws Exception {
    Map<String, Integer> statuses = new HashMap<String, Integer>();
    for (String s : prefixStatuses)
      statuses.put(s.split("=")[0], Integer.valueOf(s.split("=")[1]));
    ServerSocket free = new ServerSocket(0);
    port = free.getLocalPort();
    free.close();
    smsc = new Smsc(port, statuses, new PrintStream(new OutputStream() {
      private final ByteArrayOutputStream line = new ByteArrayOutputStream();

      public synchronized void write(int b) throws IOException {
        if (b == '\n') {
          lines.add(line.toString("UTF-8"));
          line.reset();
        } else if (b != '\r')
          line.write(b);
      }
    }, true, "UTF-8"));
    smsc.start();
  }

  /**
   * The next printed line that starts with the prefix; lines before it are dropped.
   */
  public String next(String prefix) throws InterruptedException {
    for (;;) {
      String line = lines.poll(10, TimeUnit.SECONDS);
      if (line == null || line.startsWith(prefix))
        return line;
    }
  }

  public Map<String, String> connectorConfig() {
    Map<String, String> config = new HashMap<String, String>();
    config.put("host", "127.0.0.1");
    config.put("port", String.valueOf(port));
    config.put("systemId", "test");
    config.put("password", "secret");
    config.put("retry.period", "300");
    return config;
  }
}
