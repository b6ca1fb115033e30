package com.torvarix.sme.utils.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torvarix.sme.utils.config.properties.PropertiesConfig;
import com.torvarix.sme.utils.config.xml.XmlConfig;
import com.torvarix.sme.utils.config.xml.XmlConfigSection;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void xmlConfigSurvivesSaveAndLoad() throws Exception {
    File file = tmp.newFile("c.xml");
    XmlConfig config = new XmlConfig(file);
    config.setName("main");
    config.addParam("poolSize").setInt(4);
    config.addParam("text").setString("Привет <a & \"b\"> \\u0041 \\");
    XmlConfigSection section = config.addSection("db");
    section.addParam("url").setString("jdbc:x");
    section.addSection("inner").addParam("n").setStringList(new String[] {"a", "b"}, ",");
    config.save();

    XmlConfig read = new XmlConfig();
    read.load(file);
    assertEquals("main", read.getName());
    assertEquals(4, read.getInt("poolSize"));
    assertEquals("Привет <a & \"b\"> \\u0041 \\", read.getString("text"));
    assertEquals("jdbc:x", read.getSection("db").getParam("url").getString());
    assertEquals(Arrays.asList("a", "b"), Arrays.asList(read.getSection("db").getSection("inner").getParam("n").getStringList(",")));
    assertEquals(1, read.getSectionsCount());
  }

  @Test
  public void xmlConfigReadsHandWrittenFileAndReportsErrors() throws Exception {
    File file = write("h.xml", "<?xml version=\"1.0\"?>\n<config name=\"x\">\n  <param name=\"servicesConfig\">conf/services.xml</param>\n  <param name=\"threads\">many</param>\n</config>\n");
    XmlConfig config = new XmlConfig(file);
    config.load();
    assertEquals("conf/services.xml", config.getString("servicesConfig"));
    assertNull(config.getParam("absent"));
    expectConfigError(config, "absent");
    try {
      config.getInt("threads");
      fail();
    } catch (ConfigException e) {
      assertTrue(e.getMessage().contains("threads"));
    }

    for (String content : new String[] {"<config><param name=\"a\">1</param>", "<other/>"}) {
      try {
        new XmlConfig(write("bad.xml", content)).load();
        fail(content);
      } catch (ConfigException e) {
      }
    }
    try {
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
  public void propertiesConfigCopiesGivenProperties() throws Exception {
    Properties p = new Properties();
    p.setProperty("smpp.connector.main", "x");
    p.setProperty("list", "a,b");
    p.setProperty("n", "12");
    PropertiesConfig config = new PropertiesConfig(p);
    p.setProperty("n", "13");

    assertEquals(12, config.getInt("n"));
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
