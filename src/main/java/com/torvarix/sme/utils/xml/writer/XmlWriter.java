/*
 * Writes XML to a byte stream: tag methods emit markup directly with a trailing newline, while
 * attribute values and tag content pass through convertValue. Text written through the Writer API
 * is always entity-escaped, whatever the encoding. The encoding given at construction picks the
 * charset of the underlying OutputStreamWriter and, when non-null, is also named in the header by
 * writeXmlHeader.
 */
package com.torvarix.sme.utils.xml.writer;

import com.torvarix.sme.utils.StringTools;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

public class XmlWriter extends Writer {

    private final OutputStreamWriter writer;
    private final String encoding;

    public XmlWriter(OutputStream os) {
        this.writer = new OutputStreamWriter(os);
        // The stream uses the platform default charset, and writeXmlHeader leaves out the encoding
        // attribute.
        this.encoding = null;
    }

    public XmlWriter(OutputStream os, String encoding) throws UnsupportedEncodingException {
        // An unknown charset name fails here with UnsupportedEncodingException; null behaves like
        // the one-argument constructor.
        this.writer = encoding == null ? new OutputStreamWriter(os) : new OutputStreamWriter(os, encoding);
        this.encoding = encoding;
    }

    private String getOpenedTagStart(final String tagName, final String[] atts) {
        final StringBuffer buffer = new StringBuffer();
        buffer.append('<').append(tagName);
        // atts is a flat name/value list; an odd trailing name is ignored and pairs with a null
        // side are skipped. Example: {"id","1","x",null,"z"} gives <t id="1" when an encoding is
        // set.
        for (int i = 0; atts != null && i + 1 < atts.length; i += 2) {
            if (atts[i] != null && atts[i + 1] != null) {
                buffer.append(' ').append(atts[i]).append("=\"").append(convertValue(atts[i + 1])).append('"');
            }
        }
        return buffer.toString();
    }

    /**
     * XML requires the declaration to come first, so call this before any other output.
     */
    public void writeXmlHeader() throws IOException {
        writer.write("<?xml ");
        writer.write("version=\"1.0\" ");
        if (encoding != null) {
            writer.write("encoding=\"");
            writer.write(encoding);
            writer.write("\" ");
        }
        writer.write(" ?>\n");
    }

    public void writeOpenedTag(final String tagName, final String[] atts) throws IOException {
        writer.write(getOpenedTagStart(tagName, atts) + ">\n");
    }

    public void writeClosedTag(final String tagName) throws IOException {
        writer.write("</" + tagName + ">\n");
    }

    public void writeSingleTag(final String tagName, final String[] atts) throws IOException {
        writer.write(getOpenedTagStart(tagName, atts) + "/>\n");
    }

    public void writeStringTag(final String tagName, final String[] atts, final String content) throws IOException {
        writer.write(getOpenedTagStart(tagName, atts) + ">");
        // Example: with an encoding set, writeStringTag("a", null, "x<y") writes <a>x&lt;y</a>
        // followed by a newline.
        writer.write(convertValue(content));
        writeClosedTag(tagName);
    }

    // without an explicit encoding values are written as unicode escapes
    private String convertValue(final String value) {
        return encoding == null ? StringTools.stringToUnicode(value) : encode(value);
    }

    private static String encode(final String str) {
        // null content encodes to an empty string instead of failing.
        if (str == null)
            return "";
        final int len = str.length();
        final StringBuffer result = new StringBuffer();
        for (int i = 0; i < len; ++i)
            encodeChar(str.charAt(i), result);
        return result.toString();
    }

    private static String encode(final char[] chars, final int off, final int len) {
        final StringBuffer result = new StringBuffer();
        for (int i = off; i < off + len; ++i)
            encodeChar(chars[i], result);
        return result.toString();
    }

    /**
     * Only these four characters are replaced; every other character is copied unchanged.
     */
    private static void encodeChar(final char ch, final StringBuffer buffer) {
        switch (ch) {
            case '>':
                buffer.append("&gt;"); break;
            case '<':
                buffer.append("&lt;"); break;
            case '&':
                buffer.append("&amp;"); break;
            case '"':
                buffer.append("&quot;"); break;
            default:
                buffer.append(ch);
        }
    }

    public void write(char[] cbuf, int off, int len) throws IOException {
        // java.io.Writer routes write(int) and write(String, int, int) here, so those calls are
        // escaped too.
        writer.write(encode(cbuf, off, len));
    }

    public void write(String str) throws IOException {
        writer.write(encode(str));
    }

    public void flush() throws IOException {
        writer.flush();
    }

    public void close() throws IOException {
        // Closing the OutputStreamWriter flushes pending bytes and closes the wrapped stream.
        writer.close();
    }
  
}
