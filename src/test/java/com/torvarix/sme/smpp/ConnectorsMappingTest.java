/*
 * Checks how ConnectorsMapping picks an SMPP connector and a source address for an outgoing
 * message. The choice is made from an XML file of operator masks, connectors with fallbacks, and
 * condition-dependent mappings. Connectors are validated against those an SMPPTransceiver was
 * configured with. transceiver, connector and write are static so SmppOverTcpTest can reuse them.
 * route reports the chosen connection and source address as "connection/source".
 */
package com.torvarix.sme.smpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.aurorisoft.smpp.Message;

public class ConnectorsMappingTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Connectors are only named in properties, never connected, which is enough for
   * ConnectorsMapping to check that they exist.
   */
  static SMPPTransceiver transceiver(String... connectors) throws Exception {
    Properties p = new Properties();
    for (String c : connectors)
      p.setProperty("smpp.connector." + c, "ru.aurorisoft.smpp.ConnectorImpl");
    p.setProperty("messagesender.max.retries", "1");
    p.setProperty("messagesender.retry.period", "1000");
    return new SMPPTransceiver(p, "");
  }

  /**
   * A null source address or fallback name leaves the matching element out.
   */
  static String connector(String name, String smpp, String source, String onError) {
    return "<connector name=\"" + name + "\"><smpp-connector>" + smpp + "</smpp-connector>"
        + (source == null ? "" : "<source-address>" + source + "</source-address>")
        + (onError == null ? "" : "<on-error-connector-name>" + onError + "</on-error-connector-name>") + "</connector>";
  }

  static File write(File file, String body) throws Exception {
    FileOutputStream os = new FileOutputStream(file);
    os.write(("<connectors>" + body + "</connectors>").getBytes("UTF-8"));
    os.close();
    return file;
  }

  /**
   * The mapping writes the connection name, and a missing source address, into the same Message,
   * which is read back afterwards.
   */
  private String route(ConnectorsMapping mapping, String to, String from, String condition) throws Exception {
    Message m = new Message();
    m.setDestinationAddress(to);
    m.setSourceAddress(from);
    OutgoingObject o = new OutgoingObject(m);
    mapping.createOutgoingObject(o, condition);
    return m.getConnectionName() + "/" + m.getSourceAddress();
  }

  @Test
  public void picksConnectorByMasksAndCondition() throws Exception {
    // In masks '?' stands for exactly one character and '*' for any run, so 7916??????? takes 7916
    // followed by seven more characters, and 7* takes any number starting with 7.
    File file = write(tmp.newFile("mapping.xml"),
        "<operator name=\"mts\"><mask>7916???????</mask></operator>"
        + "<operator-default name=\"all\"><mask>7*</mask></operator-default>"
        + connector("c1", "a", "1111", "c2") + connector("c2", "b", null, null)
        + "<connector-mapping><operator-name>mts</operator-name><connector-name>c1</connector-name></connector-mapping>"
        + "<connector-mapping><condition>vip</condition><operator-name>mts</operator-name><connector-name>c2</connector-name></connector-mapping>"
        + "<connector-mapping><operator-name>all</operator-name><connector-name>c2</connector-name></connector-mapping>"
        + "<connector-default><connector-name>c1</connector-name></connector-default>");
    ConnectorsMapping mapping = new ConnectorsMapping(file, transceiver("a", "b"));

    // 79161234567 is an mts number and goes to c1 on smpp connector a, which fills in its source
    // 1111.
    assertEquals("a/1111", route(mapping, "79161234567", null, null));
    // An existing source address is kept rather than replaced.
    assertEquals("a/999", route(mapping, "79161234567", "999", null));
    // The vip condition selects the conditional mapping to c2, which sets no source.
    assertEquals("b/null", route(mapping, "79161234567", null, "vip"));
    // 79031234567 is not mts but matches the default operator all, which maps to c2.
    assertEquals("b/null", route(mapping, "79031234567", null, null));
    // 89031234567 matches no operator, so connector-default c1 applies.
    assertEquals("a/1111", route(mapping, "89031234567", null, null));

    Message named = new Message();
    named.setConnectionName("b");
    OutgoingObject original = new OutgoingObject(named);
    // A message that already names its connection is returned as the same object, unrouted.
    assertSame(original, mapping.createOutgoingObject(original));

    // Each connector now falls back to the other, so reload must reject the loop, and the old
    // mapping must stay in force.
    write(file, connector("c1", "a", null, "c2") + connector("c2", "b", null, "c1")
        + "<connector-default><connector-name>c1</connector-name></connector-default>");
    try {
      mapping.reload();
      fail();
    } catch (ConnectorsMappingException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("circle"));
    }
    assertEquals("a/1111", route(mapping, "79161234567", null, null));
  }

  @Test
  public void rejectsConnectorsTheMultiplexorLacks() throws Exception {
    // The file refers to smpp connector zzz, while the transceiver knows only a, so construction
    // fails with a message naming zzz.
    File file = write(tmp.newFile("mapping.xml"), connector("c1", "zzz", null, null)
        + "<connector-default><connector-name>c1</connector-name></connector-default>");
    try {
      new ConnectorsMapping(file, transceiver("a"));
      fail();
    } catch (ConnectorsMappingException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("zzz"));
    }
  }
}
