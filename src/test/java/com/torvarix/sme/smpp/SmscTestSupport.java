/*
 * Starts an Smsc on a loopback port and collects everything it prints, one line at a time, in a
 * list that test threads can wait on. The anonymous OutputStream builds each line and, while
 * holding this object's monitor, appends it and wakes any waiters. Because expect and count use
 * the same monitor, they see lines in the order they were printed. expect removes the line it
 * finds, while count leaves the list as it is. connectorConfig and smppProperties point a
 * connector at the same port.
 */
package com.torvarix.sme.smpp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import smsc.Smsc;

/**
 * A stand-in SMSC on a free loopback port whose printed lines the test waits for.
 */
public class SmscTestSupport {

  /**
   * Guarded by this object's monitor; the Smsc's print path adds to it, and expect removes from
   * it.
   */
  private final List<String> lines = new ArrayList<String>();
  public final Smsc smsc;
  public final int port;

  /**
   * Each argument is "prefix=status", so "7777=69" maps 7777 to 69; an argument without '=' or
   * with a non-number after it throws, and a repeated prefix keeps its last status.
   */
  public SmscTestSupport(String... prefixStatuses) throws Exception {
    Map<String, Integer> statuses = new HashMap<String, Integer>();
    for (String s : prefixStatuses)
      statuses.put(s.split("=")[0], Integer.valueOf(s.split("=")[1]));
    // Port 0 lets the system pick a free port, and the socket is closed again so the Smsc can bind
    // that port.
    ServerSocket free = new ServerSocket(0);
    port = free.getLocalPort();
    free.close();
    smsc = new Smsc(port, statuses, new PrintStream(new OutputStream() {
      private final ByteArrayOutputStream line = new ByteArrayOutputStream();

      // Bytes are collected raw and decoded as UTF-8 only once the line ends, so a character split
      // across several write calls stays whole; '\r' is dropped, so CRLF and LF lines read the
      // same.
      public void write(int b) throws IOException {
        // This is the same monitor that expect waits on, which makes the notifyAll legal and keeps
        // adding a line atomic with the waiter's check.
        synchronized (SmscTestSupport.this) {
          if (b == '\n') {
            lines.add(line.toString("UTF-8"));
            line.reset();
            SmscTestSupport.this.notifyAll();
          } else if (b != '\r')
            line.write(b);
        }
      }
    }, true, "UTF-8"));
    smsc.start();
  }

  /**
   * Waits for the SMSC to print the line, and takes it off the list.
   */
  public synchronized void expect(String line) throws InterruptedException {
    // The deadline is absolute, so waking up for lines that don't match does not restart the 10
    // seconds.
    long end = System.currentTimeMillis() + 10000;
    // remove takes only the first equal line, so expecting the same text twice needs two printed
    // copies.
    while (!lines.remove(line)) {
      long left = end - System.currentTimeMillis();
      if (left <= 0)
        throw new AssertionError("Not printed: " + line + "; printed: " + lines);
      // A positive left is guaranteed here; wait(0) would block with no limit.
      wait(left);
    }
  }

  /**
   * Only lines not yet taken by expect are counted.
   */
  public synchronized int count(String prefix) {
    int n = 0;
    for (String line : lines)
      if (line.startsWith(prefix)) n++;
    return n;
  }

  public Map<String, String> connectorConfig() {
    Map<String, String> config = new HashMap<String, String>();
    config.put("host", "localhost");
    config.put("port", String.valueOf(port));
    config.put("systemId", "test");
    config.put("password", "secret");
    config.put("retry.period", "300");
    return config;
  }

  /**
   * conf/smpp.properties pointed at this SMSC, with the given keys changed.
   */
  public File smppProperties(File dir, String... keyValues) throws IOException {
    Properties p = new Properties();
    // The path is relative to the working directory, so callers must run from the project root.
    FileInputStream in = new FileInputStream("conf/smpp.properties");
    p.load(in);
    in.close();
    p.setProperty("smpp.connector.main.host", "localhost");
    p.setProperty("smpp.connector.main.port", String.valueOf(port));
    // Arguments are read in pairs; an odd trailing key is ignored, so ("a","1","b") sets only a.
    for (int i = 0; i + 1 < keyValues.length; i += 2)
      p.setProperty(keyValues[i], keyValues[i + 1]);
    // The file is created in dir, so the caller's folder decides how long it lasts.
    File file = File.createTempFile("smpp", ".properties", dir);
    FileOutputStream out = new FileOutputStream(file);
    p.store(out, null);
    out.close();
    return file;
  }
}
