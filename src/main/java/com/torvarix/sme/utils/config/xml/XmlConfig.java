/*
 * Loads and saves a hierarchical config file. load clears the inherited section content, then a
 * SAX ConfigParser accepts only a root <config>, takes its name, and installs a SectionTag. Later
 * start tags are forwarded to the current tag, which adds params and nested sections to this
 * object or its subsections. Names from attributes are unescaped with StringTools.unicodeToString.
 * save writes the tree back through XmlConfigWriter to the same file. getString and getInt throw
 * ConfigException, naming the file, when a param is missing.
 */
package com.torvarix.sme.utils.config.xml;

import com.torvarix.sme.utils.StringTools;
import com.torvarix.sme.utils.config.ConfigException;
import com.torvarix.sme.utils.xml.reader.sax.AbstractParser;
import com.torvarix.sme.utils.xml.reader.sax.ParseException;
import com.torvarix.sme.utils.xml.reader.sax.Parser;
import com.torvarix.sme.utils.xml.reader.sax.StringTag;
import com.torvarix.sme.utils.xml.reader.sax.Tag;
import com.torvarix.sme.utils.xml.reader.sax.UnknownTag;
import com.torvarix.sme.utils.xml.reader.sax.ValueSetter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Конфигурация в XML файле в формате, который пишет {@link XmlConfigWriter}:
 * &lt;config name="..."&gt; с &lt;param name="..."&gt;значение&lt;/param&gt; и вложенными
 * &lt;section name="..."&gt;.
 */
public class XmlConfig extends XmlConfigSection {

  /**
   * Set by the constructor or by load(File); load() and save() both use it, so it must be set
   * before they are called.
   */
  private File file;

  /**
   * Null: values are written as unicode escapes (see XmlWriter).
   */
  private String encoding;

  public XmlConfig() {
  }

  public XmlConfig(File file) {
    this.file = file;
  }

  public String getEncoding() {
    return encoding;
  }

  public void load(File file) throws ConfigException {
    this.file = file;
    load();
  }

  /**
   * Replaces the content of this config with that of the file.
   */
  public void load() throws ConfigException {
    // Content is cleared before parsing, so after a failure the object holds only what was read
    // before the error.
    clear();
    InputStream is = null;
    try {
      is = new FileInputStream(file);
      ConfigParser parser = new ConfigParser();
      parser.parse(is);
      // A root other than <config> already fails in ConfigParser.startElement; this check covers a
      // parse that returns without any start tag reaching it.
      if (!parser.rootFound)
        throw new ConfigException("No <config> in " + file);
    } catch (IOException e) {
      throw new ConfigException("Can't load config " + file + ": " + e.getMessage(), e);
    } catch (ParseException e) {
      throw new ConfigException("Can't parse config " + file + ": " + e.getMessage(), e);
    } finally {
      // A close error is swallowed so that it cannot replace the load result or its exception.
      try {
        if (is != null) is.close();
      } catch (IOException e) {
      }
    }
  }

  public void save() throws ConfigException {
    OutputStream os = null;
    try {
      // Opening the stream truncates the existing file before writeConfig runs.
      os = new FileOutputStream(file);
      XmlConfigWriter.writeConfig(this, os);
    } catch (IOException e) {
      throw new ConfigException("Can't save config " + file + ": " + e.getMessage(), e);
    } finally {
      try {
        if (os != null) os.close();
      } catch (IOException e) {
      }
    }
  }

  public String getString(String name) throws ConfigException {
    // getString and getInt differ only in the conversion; getNecessaryParam supplies the error
    // when the name is absent.
    return getNecessaryParam(name).getString();
  }

  public int getInt(String name) throws ConfigException {
    return getNecessaryParam(name).getInt();
  }

  private XmlConfigParam getNecessaryParam(String name) throws ConfigException {
    XmlConfigParam param = getParam(name);
    if (param == null)
      throw new ConfigException("Param " + name + " not found in " + file);
    return param;
  }

  /**
   * Разбирает корневой тег config в этот объект.
   */
  private class ConfigParser extends AbstractParser {

    private boolean rootFound = false;

    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
      // Once the root has been seen, each later start tag is passed on to the current tag.
      if (currentTag != null) {
        currentTag.startElement(namespaceURI, localName, qName, atts);
      } else if (qName.equals("config")) {
        rootFound = true;
        // A missing name attribute makes getValue return null, which unicodeToString turns into
        // "".
        setName(StringTools.unicodeToString(atts.getValue("name")));
        // The root section tag has no parent and writes into this config itself, because XmlConfig
        // is a section.
        setCurrentTag(new SectionTag(null, this, XmlConfig.this));
      } else
        throw new SAXException("Root tag must be <config>, not <" + qName + ">");
    }
  }

  /**
   * Тег section (или config): параметры и подсекции попадают в section.
   */
  private static class SectionTag extends UnknownTag {

    private final XmlConfigSection section;

    SectionTag(Tag parentTag, Parser parser, XmlConfigSection section) {
      super(parentTag, parser);
      this.section = section;
    }

    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
      if (qName.equals("param")) {
        // The param is added at its start tag and gets its text later, when the StringTag calls
        // setValue; it is final so the anonymous setter can capture it.
        final XmlConfigParam param = section.addParam(StringTools.unicodeToString(atts.getValue("name")));
        parser.setCurrentTag(new StringTag(this, parser, new ValueSetter() {
          public void setValue(String rawValue, String convertedValue) {
            // Only the converted value is stored; rawValue is ignored.
            param.setString(convertedValue);
          }
        }));
      } else if (qName.equals("section")) {
        // A nested section gets its own SectionTag with this tag as parent, so the params inside
        // it go into the new subsection.
        parser.setCurrentTag(new SectionTag(this, parser, section.addSection(StringTools.unicodeToString(atts.getValue("name")))));
      } else
        super.startElement(namespaceURI, localName, qName, atts);
    }
  }
}
