/*
 * Checks the configuration classes against real files in a JUnit temporary folder that each test
 * gets fresh. One test saves an XmlConfig and loads it into a second instance. Another parses
 * XmlWriter output with the platform DOM parser. A third loads hand-written and broken files to
 * see which lookups and loads raise ConfigException. The last checks what PropertiesConfig keeps
 * from the Properties it was built from. The write helper puts UTF-8 text into the folder for the
 * hand-written cases.
 */
package com.torvarix.sme.utils.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torvarix.sme.utils.config.properties.PropertiesConfig;
import com.torvarix.sme.utils.config.xml.XmlConfig;
import com.torvarix.sme.utils.config.xml.XmlConfigSection;
import com.torvarix.sme.utils.xml.writer.XmlWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

public class ConfigTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void xmlConfigSurvivesSaveAndLoad() throws Exception {
    File file = tmp.newFile("c.xml");
    XmlConfig config = new XmlConfig(file);
    config.setName("main");
    config.addParam("poolSize").setInt(4);
    // Markup characters, quotes, a literal backslash-u sequence and a trailing backslash must all
    // come back unchanged, so saving has to escape them and loading must not treat backslashes as
    // escapes.
    config.addParam("text").setString("Привет <a & \"b\"> \\u0041 \\");
    // Non-ASCII text is used in a parameter name as well as in a value.
    config.addParam("город").setString("Москва");
    XmlConfigSection section = config.addSection("db\\main");
    section.addParam("url").setString("jdbc:x");
    section.addSection("inner").addParam("n").setStringList(new String[] {"a", "b"}, ",");
    config.save();

    XmlConfig read = new XmlConfig();
    read.load(file);
    assertEquals("main", read.getName());
    assertEquals(4, read.getInt("poolSize"));
    assertEquals("Привет <a & \"b\"> \\u0041 \\", read.getString("text"));
    assertEquals("Москва", read.getString("город"));
    assertEquals("jdbc:x", read.getSection("db\\main").getParam("url").getString());
    assertEquals(Arrays.asList("a", "b"), Arrays.asList(read.getSection("db\\main").getSection("inner").getParam("n").getStringList(",")));
    // Only top-level sections are counted: "db\main" gives 1, and its nested "inner" does not add
    // to it.
    assertEquals(1, read.getSectionsCount());
  }

  @Test
  public void xmlWriterTagReadsBackWithItsAttributes() throws Exception {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    XmlWriter out = new XmlWriter(os, "UTF-8");
    out.writeSingleTag("smsc", new String[] {"host", "h", "port", "2775"});
    // Flushes so the written bytes are in os before toByteArray is read.
    out.flush();
    Element tag = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(os.toByteArray())).getDocumentElement();
    // Exactly two attributes show the array was taken as name/value pairs, host=h and port=2775.
    assertEquals(2, tag.getAttributes().getLength());
    assertEquals("h", tag.getAttribute("host"));
    assertEquals("2775", tag.getAttribute("port"));
  }

  @Test
  public void xmlConfigReadsHandWrittenFileAndReportsErrors() throws Exception {
    File file = write("h.xml", "<?xml version=\"1.0\"?>\n<config name=\"x\">\n  <param name=\"servicesConfig\">conf/services.xml</param>\n  <param name=\"threads\">many</param>\n</config>\n");
    XmlConfig config = new XmlConfig(file);
    config.load();
    assertEquals("conf/services.xml", config.getString("servicesConfig"));
    // A missing parameter gives null from getParam, but getString throws instead (checked by the
    // next line).
    assertNull(config.getParam("absent"));
    expectConfigError(config, "absent");
    try {
      config.getInt("threads");
      fail();
    } catch (ConfigException e) {
      assertTrue(e.getMessage().contains("threads"));
    }

    // An unclosed root element and a root other than config must both fail to load; the same
    // bad.xml is overwritten on each pass.
    for (String content : new String[] {"<config><param name=\"a\">1</param>", "<other/>"}) {
      try {
        new XmlConfig(write("bad.xml", content)).load();
        fail(content);
      } catch (ConfigException e) {
      }
    }
    try {
      // A file that does not exist must also surface as ConfigException.
      new XmlConfig(new File(tmp.getRoot(), "missing.xml")).load();
      fail();
    } catch (ConfigException e) {
    }
  }

  private static void expectConfigError(XmlConfig config, String name) {
    try {
      config.getString(name);
      fail();
    } catch (ConfigException e) {
      assertTrue(e.getMessage().contains(name));
    }
  }

  @Test
  public void propertiesConfigCopiesGivenPropertiesAndTheirDefaults() throws Exception {
    Properties p = new Properties();
    p.setProperty("smpp.connector.main", "x");
    p.setProperty("list", "a,b");
    p.setProperty("n", "12");
    // as a service's getInitParams() hands them: all entries are defaults
    PropertiesConfig config = new PropertiesConfig(new Properties(p));
    // Changed after construction; the 12 expected below shows the config kept the value it was
    // given then.
    p.setProperty("n", "13");

    assertEquals(12, config.getInt("n"));
    // The key is present only as a default of the wrapped Properties, yet keySet still lists it.
    assertTrue(config.keySet().contains("smpp.connector.main"));
    assertEquals(Arrays.asList("a", "b"), config.getStringList("list", ",", null));
    assertEquals(Collections.<String>emptyList(), config.getStringList("absent", ",", Collections.<String>emptyList()));
    assertEquals(7, config.getInt("absent", 7));
    try {
      config.getInt("absent");
      fail();
    } catch (ConfigException e) {
      assertTrue(e.getMessage().contains("absent"));
    }
  }

  private File write(String name, String content) throws Exception {
    File file = new File(tmp.getRoot(), name);
    FileOutputStream os = new FileOutputStream(file);
    os.write(content.getBytes("UTF-8"));
    os.close();
    return file;
  }
}
