/*
 * Serializes an XmlConfig tree to a stream as XML, using the config's encoding. The root "config"
 * element is followed by nested "section" elements, and each parameter becomes a "param" element
 * that carries its name and raw value. Sections are written by recursion, so output depth follows
 * nesting depth. The writer flushes the stream but leaves it open.
 */
package com.torvarix.sme.utils.config.xml;

import com.torvarix.sme.utils.xml.writer.XmlWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

class XmlConfigWriter {

  public static void writeConfig(XmlConfig config, OutputStream os) throws IOException {
    XmlWriter out = new XmlWriter(os, config.getEncoding());
    out.writeXmlHeader();

    out.writeOpenedTag("config", new String[]{"name", config.getName()});

    writeSectionContent(config, out);

    out.writeClosedTag("config");
    out.flush();
  }

  private static void writeSection(XmlConfigSection section, XmlWriter out) throws IOException {

    out.writeOpenedTag("section", new String[]{"name", section.getName()});

    writeSectionContent(section, out);

    out.writeClosedTag("section");
  }

  /**
   * All parameters are written before any subsections, so inside each element the param entries
   * always come before the nested section entries, whatever order they were added in.
   */
  private static void writeSectionContent(XmlConfigSection section, XmlWriter out) throws IOException {
    Iterator iter = section.params();
    while(iter.hasNext())  {
      XmlConfigParam param = (XmlConfigParam)iter.next();

      writeParam(param, out);
    }

    Iterator sectionIter = section.sections();
    while (sectionIter.hasNext())
      writeSection((XmlConfigSection)sectionIter.next(), out);
  }

  private static void writeParam(XmlConfigParam param, XmlWriter out) throws IOException {
    out.writeStringTag("param", new String[]{"name", param.getName()}, param.getValue());
  }

}
